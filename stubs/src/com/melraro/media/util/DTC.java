/*
 * Stand-in for the native stream transport of the media library (DTC): a TCP connection to a
 * stream socket such as the stand-in platform's. It presents the token (DataOutputStream.writeUTF)
 * and reads frames, each an int32 little-endian length and the frame (a 40-byte little-endian
 * header, key flag at 8, and the data); a frame without data ends the stream. All frames are video
 * (type 1). The UDP variant uses the same connection.
 */
package com.melraro.media.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DTC {
    static final int HEADER = 40;
    private static final Map<Long, Conn> sConns = new ConcurrentHashMap<>();
    private static final AtomicLong sNext = new AtomicLong(1);

    private static class Conn {
        final String mAddr;
        final int mPort;
        final String mToken;
        Socket mSocket;
        DataInputStream mIn;
        DataOutputStream mOut;
        /** a frame read but too big for the caller's buffer */
        byte[] mPending;
        short mFrameNo;

        Conn(String addr, int port, String token) {
            mAddr = addr;
            mPort = port;
            mToken = token;
        }
    }

    public static int Create(String addr, short port, String token, String chId, String chData, String host, long[] handle) {
        handle[0] = sNext.getAndIncrement();
        sConns.put(handle[0], new Conn(addr, port & 0xFFFF, token));
        return 0;
    }

    public static int CreateByUDP2Device(String addr, short port, String token, String chId, String chData, long[] handle) {
        return Create(addr, port, token, chId, chData, null, handle);
    }

    /** Connects on the first call: 0 connected, -1 failed. */
    public static int GetConnectStatus(long handle) {
        Conn c = sConns.get(handle);
        if (c == null) {
            return -1;
        }
        if (c.mSocket == null) {
            try {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(c.mAddr, c.mPort), 5000);
                c.mSocket = socket;
                c.mIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                c.mOut = new DataOutputStream(socket.getOutputStream());
                c.mOut.writeUTF(c.mToken);
                c.mOut.flush();
            } catch (IOException e) {
                return -1;
            }
        }
        return 0;
    }

    /** 0 a frame, 1 none yet, 2 buffer too small (len: the size needed), 3 end of stream, -1 error. */
    public static int RecvFrame(long handle, byte[] buf, int[] len, int[] type, int[] keyframe, short[] frameNo) {
        Conn c = sConns.get(handle);
        if (c == null) {
            return -1;
        }
        try {
            if (c.mPending == null) {
                if (c.mIn.available() == 0) {
                    return 1;
                }
                byte[] frame = new byte[Integer.reverseBytes(c.mIn.readInt())];
                c.mIn.readFully(frame);
                c.mPending = frame;
            }
            byte[] frame = c.mPending;
            if (frame.length <= HEADER) {
                c.mPending = null;
                return 3;
            }
            if (frame.length > len[0]) {
                len[0] = frame.length;
                return 2;
            }
            System.arraycopy(frame, 0, buf, 0, frame.length);
            len[0] = frame.length;
            type[0] = 1;
            keyframe[0] = frame[8] == 1 ? 1 : 0;
            frameNo[0] = c.mFrameNo++;
            c.mPending = null;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Drives a connection that is neither read nor written frame by frame: nothing to do here. */
    public static int Run(long handle) {
        return sConns.containsKey(handle) ? 0 : -9;
    }

    public static int Close(long handle) {
        Conn c = sConns.remove(handle);
        if (c != null && c.mSocket != null) {
            try {
                c.mSocket.close();
            } catch (IOException ignored) {
            }
        }
        return 0;
    }

    public static int SendEmptyPacket(long handle) {
        return SendFrame(handle, new byte[HEADER], 0, HEADER, (short) 0);
    }

    public static int SendFrame(long handle, byte[] data, int start, int len, short type) {
        Conn c = sConns.get(handle);
        if (c == null || c.mOut == null) {
            return -1;
        }
        try {
            c.mOut.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(len).array());
            c.mOut.write(data, start, len);
            c.mOut.flush();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
