/*
 * Stand-in for the maker's client SDK: the login channel to the platform. It talks to the
 * platform over TCP in frames of (int transId, byte type, UTF dstName, int length, UTF-8 body);
 * the bodies are the platform's XML. Frames with transId 0 from the platform are pushed events,
 * which become the local broadcast "action_receive_event" with "extra_event_body".
 */
package com.melraro.channel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melraro.client.TSXMLHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class MC implements TSChannel {
    public static final int OK = 0;
    public static final int ERR_PENDING = 3001;
    public static final int ERR_TIMEOUT = 3002;
    public static final int ERR_CONNECT = 3003;
    public static final int ERR_NOT_LOGIN = 3004;
    public static final byte TYPE_LOGIN = 0x01;
    static final int CONNECT_TIMEOUT = 5000;
    static final int RESPONSE_TIMEOUT = 15000;

    private final Context mContext;
    private Socket mSocket;
    private DataOutputStream mOut;
    private final Map<Integer, String> mResponses = new HashMap<>();
    private final Set<Integer> mIgnored = new HashSet<>();
    private int mNextTransId = 1;
    private volatile boolean mClosed = true;
    private boolean mPlatform;
    private int mPriority;
    private String mEPID = "";

    public MC(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Connects to the platform and logs in; 0 on success, else the code of the failure. */
    public int login(String address, int port, String epid, String user, String password) throws InterruptedException {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            mSocket = socket;
            mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            mClosed = false;
            new Thread(this::readLoop, "MC-reader").start();

            Element res = TSXMLHelper.createElement(TSXMLHelper.createElement(TSXMLHelper.createElement(null,
                    "M", "Type", "ComReq"), "C", "Type", "C", "EPID", epid),
                    "Res", "Type", "SELF", "Idx", 0, "OptID", "C_Login");
            TSXMLHelper.createElement(res, "Param", "ID", user, "Password", password);
            String[] body = {TSXMLHelper.node2string(res.getOwnerDocument())};
            int r = requestWithResponse(TYPE_LOGIN, null, body);
            if (r == OK) {
                Element rsp = TSXMLHelper.findElement(TSXMLHelper.parseXML(body[0]), "Res");
                r = Integer.parseInt(rsp.getAttribute("Error"));
                if (r == OK) {
                    Element param = TSXMLHelper.findElement(rsp, "Param");
                    mPlatform = "1".equals(param.getAttribute("Platform"));
                    mPriority = Integer.parseInt(param.getAttribute("Priority"));
                    mEPID = param.getAttribute("EPID");
                    synchronized (MPU.class) {
                        MPU.sChannels.add(this);
                    }
                }
            }
            if (r != OK) {
                close();
            }
            return r;
        } catch (InterruptedException e) {
            close();
            throw e;
        } catch (Exception e) {
            close();
            return ERR_CONNECT;
        }
    }

    public void close() {
        mClosed = true;
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException ignored) {
        }
        synchronized (mResponses) {
            mResponses.notifyAll();
        }
        synchronized (MPU.class) {
            MPU.sChannels.remove(this);
        }
    }

    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
            while (!mClosed) {
                int transId = in.readInt();
                in.readByte();
                in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                String body = new String(data, StandardCharsets.UTF_8);
                if (transId == 0) {
                    Intent intent = new Intent("action_receive_event");
                    intent.putExtra("extra_event_body", body);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    continue;
                }
                synchronized (mResponses) {
                    if (!mIgnored.remove(transId)) {
                        mResponses.put(transId, body);
                        mResponses.notifyAll();
                    }
                }
            }
        } catch (IOException e) {
            // the platform closed the connection
        } finally {
            close();
        }
    }

    private int send(byte type, String dstName, String body) throws IOException {
        if (mClosed) {
            throw new IOException("broken channel");
        }
        int transId;
        synchronized (mResponses) {
            transId = mNextTransId++;
        }
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            mOut.writeInt(transId);
            mOut.writeByte(type);
            mOut.writeUTF(dstName == null ? "" : dstName);
            mOut.writeInt(data.length);
            mOut.write(data);
            mOut.flush();
        }
        return transId;
    }

    @Override
    public boolean isPlatform() throws IOException {
        return mPlatform;
    }

    @Override
    public int sendRequestNoResponse(byte type, String dstName, String body) throws IOException {
        synchronized (mResponses) {
            mIgnored.add(mNextTransId);
            send(type, dstName, body);
        }
        return OK;
    }

    @Override
    public int requestWithResponse(byte type, String dstName, String[] rspbody) throws InterruptedException, IOException {
        if (mClosed) {
            return ERR_CONNECT;
        }
        int transId = send(type, dstName, rspbody[0]);
        long end = System.currentTimeMillis() + RESPONSE_TIMEOUT;
        synchronized (mResponses) {
            while (!mResponses.containsKey(transId)) {
                long left = end - System.currentTimeMillis();
                if (mClosed) {
                    return ERR_CONNECT;
                }
                if (left <= 0) {
                    mIgnored.add(transId);
                    return ERR_TIMEOUT;
                }
                mResponses.wait(left);
            }
            rspbody[0] = mResponses.remove(transId);
        }
        return OK;
    }

    @Override
    public int getPriority() throws IOException {
        return mPriority;
    }

    @Override
    public String getEPID() throws IOException {
        return mEPID;
    }

    @Override
    public int sendRequest(byte type, String dstName, String body, int[] transId) throws IOException {
        transId[0] = send(type, dstName, body);
        return OK;
    }

    @Override
    public int recvResponse(int transId, String[] result) throws IOException {
        synchronized (mResponses) {
            String body = mResponses.remove(transId);
            if (body != null) {
                result[0] = body;
                return OK;
            }
        }
        return mClosed ? ERR_CONNECT : ERR_PENDING;
    }
}
