/*
 * Stand-in for the native live engine of the media library ("TSMedia"): each stream is a bundle
 * that keeps its camera (or stored file), channel, parameters, audio, talk, pause, speed and
 * recording state. Fetching is real: nextStep asks the platform for the stream over the channel
 * (C_IV_StartStream, answered with <Param IP Port Token/>; "fixed-address", "fixed-port" and
 * "fixed-token" override the answer or replace the request), connects to that stream socket,
 * presents the token and then reads one frame per step (an int32 little-endian length, then the
 * frame: a 40-byte little-endian header and the data). Decoding and drawing are left out: a frame
 * only gives the video size and goes on to the recording and the data callback. The stream request
 * asks for the "stream-type" parameter (0 live, 1 transcoded) as <Param StreamType/>.
 */
package com.melraro.va;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melraro.channel.MC;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.client.TSXMLHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class VAHelper {
    /** nextStep: no frame there yet, step again. */
    public static final int NO_DATA = 4001;
    /** nextStep: a stored file has played to its end. */
    public static final int END_OF_FILE = 4003;
    private static final int HEADER = 40;

    public static class VABundle {
        public int mVideoWidth;
        public int mVideoHeight;
        final Object mRender;
        final String mPuid;
        final String mResType;
        final int mIdx;
        final StoredFileInfo mFile;
        final TSChannel mChannel;
        StreamParam mParam;
        int mAudio;
        boolean mCalling;
        volatile boolean mPaused;
        float mSpeed = 1;
        volatile Mp4Recorder mRecorder;
        TSDataCallback mDataCallback;
        OnProgressChangedListener mProgressListener;
        private Socket mSocket;
        private DataInputStream mIn;
        private boolean mStopped;

        VABundle(Object render, String puid, String resType, int idx, StoredFileInfo file, TSChannel channel, StreamParam param) {
            mRender = render;
            mPuid = puid;
            mResType = resType;
            mIdx = idx;
            mFile = file;
            mChannel = channel;
            mParam = param;
        }
    }

    /** The stream's place, in ms from its start, frame by frame (stored files). */
    public interface OnProgressChangedListener {
        void onProgressChanged(VABundle bundle, long millis);
    }

    /** A proxy the engine reaches the stream through; it carries no setting of its own here. */
    public static class ProxyConfig implements Parcelable {
        public ProxyConfig() {
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ProxyConfig> CREATOR = new Creator<ProxyConfig>() {
            @Override
            public ProxyConfig createFromParcel(Parcel in) {
                return new ProxyConfig();
            }

            @Override
            public ProxyConfig[] newArray(int size) {
                return new ProxyConfig[size];
            }
        };
    }

    /** A stream of resource (puid, resType, idx) over channel, drawn into render; nextStep runs it. */
    public static VABundle start(Context context, Object render, String puid, String resType, int idx, TSChannel channel, StreamParam param) {
        return new VABundle(render, puid, resType, idx, null, channel, param);
    }

    /** A stored file, played from the address and token given as "fixed-*" in param. */
    public static VABundle start(Context context, Object render, StoredFileInfo file, TSChannel channel, StreamParam param) {
        VABundle bundle = new VABundle(render, null, null, 0, file, channel, param);
        bundle.mSpeed = file.mRequestPlaySpeed;
        return bundle;
    }

    public static void setBundleParams(VABundle bundle, StreamParam param) {
        bundle.mParam = param;
    }

    public static void setOnProgressChangedListener(VABundle bundle, OnProgressChangedListener listener) {
        bundle.mProgressListener = listener;
    }

    /** callback gets every frame of the bundle, as nextStep reads it. */
    public static void setTSDataCallBack(TSDataCallback callback, VABundle bundle) {
        bundle.mDataCallback = callback;
    }

    /** type 0 turns the stream's sound off, 2 on. */
    public static void enableAudio(VABundle bundle, int type) {
        bundle.mAudio = type;
    }

    public static boolean isAudioEnabled(VABundle bundle) {
        return bundle.mAudio != 0;
    }

    /** Talking to the camera (press-to-talk) begins; the camera's sound is off while it lasts. */
    public static void startCall(VABundle bundle) {
        bundle.mCalling = true;
        bundle.mAudio = 0;
    }

    public static void stopCall(VABundle bundle) {
        bundle.mCalling = false;
    }

    /** While paused, nextStep reads nothing. */
    public static void pause(VABundle bundle) {
        bundle.mPaused = true;
    }

    public static void resume(VABundle bundle) {
        bundle.mPaused = false;
    }

    public static void setSpeed(VABundle bundle, float speed) {
        bundle.mSpeed = speed;
    }

    /** 1 while the stream is open, else 0. */
    public static int getState(VABundle bundle) {
        synchronized (bundle) {
            return bundle.mIn != null && !bundle.mStopped ? 1 : 0;
        }
    }

    /**
     * Runs the stream one step: 0 when a frame was read, NO_DATA while paused, END_OF_FILE at the
     * end of a stored file; any other code (the platform's, or MC.ERR_CONNECT when the stream
     * cannot be reached or breaks off) ends it.
     */
    public static int nextStep(VABundle bundle) {
        try {
            if (bundle.mIn == null) {
                int r = open(bundle);
                if (r != 0) {
                    return r;
                }
            }
            if (bundle.mPaused) {
                return NO_DATA;
            }
            byte[] frame = new byte[Integer.reverseBytes(bundle.mIn.readInt())];
            bundle.mIn.readFully(frame);
            if (frame.length <= HEADER) {
                return END_OF_FILE;
            }
            onFrame(bundle, ByteBuffer.wrap(frame));
            return 0;
        } catch (IOException e) {
            return MC.ERR_CONNECT;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -2;
        } catch (SAXException e) {
            return -1;
        } catch (ParserConfigurationException e) {
            return -4;
        }
    }

    /** Finds where the stream is (asking the platform for a camera), connects and presents the token. */
    private static int open(VABundle bundle) throws IOException, InterruptedException, SAXException, ParserConfigurationException {
        StreamParam param = bundle.mParam;
        String address = null;
        int port = 0;
        String token = param.getString("fixed-token");
        if (token == null) {
            if (bundle.mFile != null) {
                // a stored file is reached only through the address and token its player was given
                return 10004;
            }
            Element[] res = {MCHelper.generateCommonCTLRoot(bundle.mChannel, "C_IV_StartStream",
                    new MCHelper.ResInfo(bundle.mPuid, bundle.mResType, bundle.mIdx), 0)};
            TSXMLHelper.createElement(res[0], "Param", "StreamType", param.getInteger("stream-type", 0));
            int r = MCHelper.requestCommonResp(res, (byte) 0, null, null, bundle.mChannel);
            if (r != 0) {
                return r;
            }
            Element where = TSXMLHelper.findElement(res[0], "Param");
            address = where.getAttribute("IP");
            port = Integer.parseInt(where.getAttribute("Port"));
            token = where.getAttribute("Token");
        }
        String fixedAddress = param.getString("fixed-address");
        if (fixedAddress != null && !fixedAddress.isEmpty()) {
            address = fixedAddress;
        }
        port = param.getInteger("fixed-port", port);
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(address, port), 5000);
        new DataOutputStream(socket.getOutputStream()).writeUTF(token);
        synchronized (bundle) {
            if (bundle.mStopped) {
                socket.close();
                return MC.ERR_CONNECT;
            }
            bundle.mSocket = socket;
            bundle.mIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        }
        return 0;
    }

    /** One frame of the stream (a 40-byte little-endian header, then the data): its size, and the recording. */
    static void onFrame(VABundle bundle, ByteBuffer frame) {
        frame.order(ByteOrder.LITTLE_ENDIAN);
        bundle.mVideoWidth = frame.getShort(12);
        bundle.mVideoHeight = frame.getShort(14);
        Mp4Recorder recorder = bundle.mRecorder;
        if (recorder != null) {
            recorder.onTSData(frame.duplicate());
        }
        if (bundle.mDataCallback != null) {
            bundle.mDataCallback.onTSData(frame.duplicate());
        }
        if (bundle.mProgressListener != null) {
            bundle.mProgressListener.onProgressChanged(bundle, frame.getInt(4) & 0xffffffffL);
        }
    }

    /** Records the stream into path.mp4 (and further segments); 0 on success. */
    public static int startRecord(VABundle bundle, String path, boolean audio) {
        stopRecord(bundle);
        bundle.mRecorder = new Mp4Recorder(path, audio);
        return 0;
    }

    public static void stopRecord(VABundle bundle) {
        Mp4Recorder recorder = bundle.mRecorder;
        bundle.mRecorder = null;
        if (recorder != null) {
            recorder.close();
        }
    }

    /** Ends the stream, its recording and call; a step blocked on the stream returns. */
    public static void stop(VABundle bundle) {
        stopRecord(bundle);
        bundle.mCalling = false;
        synchronized (bundle) {
            bundle.mStopped = true;
            try {
                if (bundle.mSocket != null) {
                    bundle.mSocket.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
