// Stand-in for ksoap2-android (org.ksoap2.transport.HttpTransportSE): POSTs the envelope over HttpURLConnection and parses the answer into it.
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
    private final String url;
    private final int timeout;

    /** timeout: 连接和读取的超时, 毫秒 */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        XmlSerializer writer = Xml.newSerializer();
        writer.setOutput(request, "UTF-8");
        writer.startDocument("UTF-8", null);
        envelope.write(writer);
        writer.endDocument();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The SOAP 1.1 Content-Type and SOAPAction header go out whatever version the envelope
            // holds, whereas ksoap2 sends application/soap+xml without SOAPAction for SOAP 1.2.
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.size());
            try (OutputStream out = connection.getOutputStream()) {
                request.writeTo(out);
            }
            int code = connection.getResponseCode();
            if (code != 200 && code != 500) {// SOAP 1.1的Fault用500
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            try (InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                envelope.parse(parser);
            }
        } finally {
            connection.disconnect();
        }
    }
}
