package com.melraro.media.bean;

/**
 * Where a stream is fetched: address, port and the token to present.
 */
public class StreamInfo {
    public String mIP;
    public int mPort;
    public String mToken;
}
