package com.melraro.android.mcu.entity;

import java.util.List;

/**
 * The readings of a gas sensor since a time, as /api/v1/sensing/record answers. Field names are
 * the JSON keys.
 */
public class GasData {
    private int total;
    private List<GasItem> rows;

    public List<GasItem> getRows() {
        return rows;
    }

    @Override
    public String toString() {
        return "GasData{total=" + total + ", rows=" + rows + "}";
    }
}
