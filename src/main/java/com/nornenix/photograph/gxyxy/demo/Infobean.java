/*
 * Serializable holder for one recognized field. Its name, value and vkey match the keys
 * AiOcrActivity reads from each infos entry, and fontcolor is kept beside them.
 */
package com.nornenix.photograph.gxyxy.demo;

import java.io.Serializable;

/**
 * 识别区域中的一个字段
 */
public class Infobean implements Serializable {
    private String name;
    private String value;
    private String vkey;
    private String fontcolor;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setVkey(String vkey) {
        this.vkey = vkey;
    }

    public String getFontcolor() {
        return fontcolor;
    }

    public void setFontcolor(String fontcolor) {
        this.fontcolor = fontcolor;
    }
}
