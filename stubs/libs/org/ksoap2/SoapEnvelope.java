// Stand-in for ksoap2-android (org.ksoap2.SoapEnvelope): the SOAP version constant and bodyOut; the writing and reading are in SoapSerializationEnvelope.
package org.ksoap2;

public class SoapEnvelope {
    /**
     * The version argument is ignored here, whereas ksoap2 stores it and sets its namespaces from
     * it.
     */
    public static final int VER10 = 100;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyOut;

    /** 只写SOAP 1.1信封, version不改变写法 */
    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
