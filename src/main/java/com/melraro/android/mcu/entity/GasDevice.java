package com.melraro.android.mcu.entity;

import java.util.List;

/**
 * The gas sensors bound to a device, as the sensing server answers /api/v1/sensor/device/rel.
 * Field names are the JSON keys.
 */
public class GasDevice {
    private int total;
    private List<Row> rows;

    public int getTotal() {
        return total;
    }

    public List<Row> getRows() {
        return rows;
    }

    public static class Row {
        private String mac;

        public String getMac() {
            return mac;
        }
    }
}
