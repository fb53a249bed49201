package com.melraro.media;

/**
 * The connection to the platform that the media requests go through.
 */
public interface Channel {
    int getPriority();

    String getEPID();

    boolean isPlatform();

    int sendRequestNoResponse(int reqId, String idx, String req);

    /** req[0] carries the request in and the answer out; 0 when an answer came. */
    int requestWithResponse(int reqId, String idx, String[] req);

    /** Whether stream addresses from the platform are replaced by the address the app connected to. */
    boolean shouldFixAddress();

    String getOriginalIP();
}
