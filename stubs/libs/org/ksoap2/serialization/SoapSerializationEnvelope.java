// Stand-in for ksoap2-android (org.ksoap2.serialization.SoapSerializationEnvelope): writes the SoapObject call, reads back the returned value.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Map;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** true: 参数元素带方法的命名空间(.Net服务的写法) */
    public boolean dotNet;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** 响应元素的第一个子元素的文本 */
    public Object getResponse() {
        return response;
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        SoapObject call = (SoapObject) bodyOut;
        String propertyNs = dotNet ? call.namespace : "";
        writer.setPrefix(dotNet ? "" : "n0", call.namespace);
        writer.startTag(call.namespace, call.name);
        for (Map.Entry<String, Object> property : call.properties.entrySet()) {
            writer.startTag(propertyNs, property.getKey());
            writer.text(property.getValue().toString());
            writer.endTag(propertyNs, property.getKey());
        }
        writer.endTag(call.namespace, call.name);
    }

    /** Fault时抛出IOException(faultstring) */
    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        if ("Fault".equals(parser.getName()) && ENV.equals(parser.getNamespace())) {
            int depth = parser.getDepth();
            String faultstring = "";
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "faultstring".equals(parser.getName())) {
                    faultstring = parser.nextText();
                }
            }
            throw new IOException("SOAP Fault: " + faultstring);
        }
        response = parser.nextTag() == XmlPullParser.START_TAG ? parser.nextText() : null;
    }
}
