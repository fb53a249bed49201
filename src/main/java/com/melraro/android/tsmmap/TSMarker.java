/*
 * Contract for an item shown on a map: position, title, online flag, timestamp, a payload object,
 * and slots where map code stores its marker and last formatted address.
 */
package com.melraro.android.tsmmap;

public interface TSMarker {
    float[]     getFixedLatLng();//纠正后的位置
    String getTitle();
    boolean isOnline();//获取是否在线
    long getUTCMillis();
    Object getObject();
    /**
     * Marker is typed Object, so the map layer stores whatever marker type it uses here and must
     * cast it back.
     */
    void setMarker(Object marker);
    Object getMarker();
    void setLastFormatedAddress(String formatedAddress);
    String getLastFormatedAddress();
}
