// Stand-in for ksoap2-android (org.ksoap2.serialization.SoapSerializationEnvelope): the SOAP 1.1 Envelope/Body around the SoapObject call, .Net style, written and its returned value read with the XmlPull API.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Map;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** 调用处都为true: 参数元素带方法的命名空间(.Net服务的写法) */
    public boolean dotNet;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** 响应元素的第一个子元素的文本 */
    public Object getResponse() {
        return response;
    }

    public void write(XmlSerializer writer) throws IOException {
        SoapObject call = (SoapObject) bodyOut;
        writer.setPrefix("soap", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Body");
        writer.setPrefix("", call.namespace);
        writer.startTag(call.namespace, call.name);
        for (Map.Entry<String, Object> property : call.properties.entrySet()) {
            // Parameters always take the call's namespace and dotNet is never read, whereas ksoap2
            // qualifies them this way only when dotNet is true.
            writer.startTag(call.namespace, property.getKey());
            writer.text(property.getValue().toString());
            writer.endTag(call.namespace, property.getKey());
        }
        writer.endTag(call.namespace, call.name);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    /** 找到Body, 读它的第一个子元素; Fault时抛出IOException(faultstring) */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.START_TAG || !"Body".equals(parser.getName()) || !ENV.equals(parser.getNamespace())) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("no SOAP Body", parser, null);
            }
        }
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        if ("Fault".equals(parser.getName()) && ENV.equals(parser.getNamespace())) {
            int depth = parser.getDepth();
            String faultstring = "";
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "faultstring".equals(parser.getName())) {
                    faultstring = parser.nextText();
                }
            }
            // ksoap2 throws a SoapFault here, a subclass of IOException that carries the fault
            // fields, not a plain IOException.
            throw new IOException("SOAP Fault: " + faultstring);
        }
        response = parser.nextTag() == XmlPullParser.START_TAG ? parser.nextText() : null;
    }
}
