package com.melraro.android.tsmmap;

/**
 * Converts positions in place, as {lat, lng}, between the GCJ-02 datum of AMap and the BD-09
 * datum of the Baidu map.
 */
public class GPSConvertor {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * GCJ-02 to BD-09.
     */
    public static void bd_encrypt(double[] latlng) {
        double x = latlng[1], y = latlng[0];
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        latlng[0] = z * Math.sin(theta) + 0.006;
        latlng[1] = z * Math.cos(theta) + 0.0065;
    }

    /**
     * BD-09 to GCJ-02.
     */
    public static void bd_decrypt(double[] latlng) {
        double x = latlng[1] - 0.0065, y = latlng[0] - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        latlng[0] = z * Math.sin(theta);
        latlng[1] = z * Math.cos(theta);
    }
}
