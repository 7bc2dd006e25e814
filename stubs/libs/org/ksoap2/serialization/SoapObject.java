// Stand-in for ksoap2-android (org.ksoap2.serialization.SoapObject): a SOAP call, its namespace, method name and properties.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;

public class SoapObject {
    final String namespace;
    final String name;
    final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();

    public SoapObject() {
        this("", "");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }
}
