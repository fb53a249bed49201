/*
 * Stand-in for the maker's client SDK (com.melraro.channel), which is not served: the request
 * interface of a channel to the platform. Codes: 0 ok, 3001 response not ready yet, 3002 no
 * response in time, 3003 connection failed or lost, 3004 not logged in; other codes come from
 * the platform.
 */
package com.melraro.channel;

import java.io.IOException;

public interface TSChannelWrapper {
    boolean isPlatform() throws IOException;

    int sendRequestNoResponse(byte type, String dstName, String body) throws IOException;

    /** rspbody[0] carries the request body in and the response body out. */
    int requestWithResponse(byte type, String dstName, String[] rspbody) throws InterruptedException, IOException;

    int getPriority() throws IOException;

    String getEPID() throws IOException;

    /** Sends without waiting; transId[0] receives the id to poll recvResponse with. */
    int sendRequest(byte type, String dstName, String body, int[] transId) throws IOException;

    int recvResponse(int transId, String[] result) throws IOException;
}
