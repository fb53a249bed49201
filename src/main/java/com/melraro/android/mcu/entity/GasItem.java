package com.melraro.android.mcu.entity;

/**
 * One reading of a gas sensor: its time and its content, the JSON text of an array whose elements
 * 2..5 are [name, value, unit] of CO, H2S, O2 and EX. Field names are the JSON keys.
 */
public class GasItem {
    private String time;
    private String content;

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "GasItem{time=" + time + ", content=" + content + "}";
    }
}
