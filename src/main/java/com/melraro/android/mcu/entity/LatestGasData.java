package com.melraro.android.mcu.entity;

import java.util.List;

/**
 * The latest reading of a gas sensor, as /api/v1/sensing/record/latest answers: each row is the
 * JSON text of a {@link GasItem}. Field names are the JSON keys.
 */
public class LatestGasData {
    private int total;
    private List<String> rows;

    public int getTotal() {
        return total;
    }

    public List<String> getRows() {
        return rows;
    }
}
