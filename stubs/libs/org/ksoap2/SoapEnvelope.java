// Stand-in for ksoap2-android (org.ksoap2.SoapEnvelope): the SOAP 1.1 Envelope/Body around bodyOut, written and read with the XmlPull API.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public abstract class SoapEnvelope {
    public static final int VER10 = 100;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyOut;

    /** 只写SOAP 1.1信封, version不改变写法 */
    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("soap", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    /** 找到Body, 把它的第一个子元素交给parseBody */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.START_TAG || !"Body".equals(parser.getName()) || !ENV.equals(parser.getNamespace())) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("no SOAP Body", parser, null);
            }
        }
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            parseBody(parser);
        }
    }

    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;
}
