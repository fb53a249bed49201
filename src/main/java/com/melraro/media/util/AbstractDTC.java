/*
 * Runs a worker thread that drives one connection handle obtained through the static DTC calls.
 * create() opens the handle and sets the status to GetConnectStatus; run() then polls until
 * connected and loops receiving frames, writing, or calling DTC.Run, as chosen by the mFlag bits,
 * and closes the handle on exit. Subclasses plug in through the protected on* hooks, which all run
 * on the worker thread. Errors and buffering or writing notices are posted as Messages to an
 * EventHandler on the constructing thread's looper, which passes them to the listeners. close()
 * stops the loop from another thread through the volatile mStatus and bExit.
 */
package com.melraro.media.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DTC的toolkit
 */
public abstract class AbstractDTC extends Thread {
    private static final String TAG = "AbstractDTC";
    /**
     * Chooses CreateByUDP2Device over Create in create(); it is set only through the constructor.
     */
    protected boolean isUdp = false;

    public enum DTCStatus {
        UnInit, //未初始化
        Create,
        GetConnectStatus,
        Run,
        Close,//完成 连接关闭 等待GC

    }

    public static final int DTC_ERROR_UNKNOWN = 1;

    /**
     * Bit flags kept in mFlag; 4 and 2 do not overlap, so both can be set at once, and with
     * neither set run() pumps the handle with DTC.Run.
     */
    public static final int DTC_FLAG_READ = 4;
    public static final int DTC_FLAG_WRITE = 2;
    /**
     * DTC_ERROR and DTC_INFO are only Message.what codes; the public constants travel in arg1 and
     * the raw DTC result in arg2.
     */
    private static final int DTC_ERROR = 100;

    private static final int DTC_INFO = 200;
    public static final int DTC_INFO_BUFFERING_START = 701;
    public static final int DTC_INFO_BUFFERING_END = 702;
    public static final int DTC_INFO_WRITTING_START = 703;

    private OnErrorListener mErrorListener = null;
    private OnInfoListener mInfoListener = null;
    private EventHandler mEventHandler = null;
    private volatile boolean bExit = false;
    /**
     * Each of these two flags lets its buffering-start or writing-start notice be posted once per
     * object, because nothing sets them back to true.
     */
    private boolean bReadOnce = true;
    private boolean bWriteOnce = true;
    protected volatile DTCStatus mStatus = DTCStatus.UnInit;


    /**
     * 0 means no open handle; the finally block in run() closes the handle only when it is
     * nonzero.
     */
    private long mDTCHandle = 0;

    protected int mFlag = 0;
    private boolean bWriteFinish = false;
    protected int mStartTimeOffset = 0;
    protected int mFirstTimeStamp = 0;
    SimpleDateFormat localFormater = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.CHINA);

    /**
     * The handler uses the constructing thread's looper when it has one, else the main looper, so
     * listener callbacks run on that thread and not on the worker.
     */
    public AbstractDTC() {
        super("AbstractDTC");
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
    }
    public AbstractDTC(boolean isUdp){
        // this() runs first, so the handler is set up exactly as in the no-argument constructor.
        this();
        this.isUdp = isUdp;
    }

    /**
     * Register a callback to be invoked when an error occurs while
     * reading the dtc player.
     *
     * @param l The callback to that will be run
     * @see OnErrorListener
     */
    public void setOnErrorListener(OnErrorListener l) {
        this.mErrorListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        this.mInfoListener = l;
    }

    private boolean checkIP(String ip) {
        Pattern pattern = Pattern.compile("^((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])\\.){3}(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])$");
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }

    /**
     * 创建DTC链接
     *
     * @param param DTC相关参数
     * @return 0 成功, -1 失败
     */
    protected int create(DTCParam param) {
        // Returns 0 on success and -1 on any failure; on success the handle is stored for run() to
        // poll.
        int ret = -1;
        long[] bHnd = new long[1];


        // If the address, port range 0..65535 or non-empty token check fails, no DTC call is made
        // and ret stays -1. The cast to short keeps the low 16 bits, so 65535 is passed as -1.
        if (checkIP(param.mAddr) && param.mPort >= 0 && param.mPort <= 0xFFFF && !TextUtils.isEmpty(param.mToken)) {
            if(isUdp){
                ret = DTC.CreateByUDP2Device(param.mAddr, (short) param.mPort, param.mToken, param.mChID, param.mChData, bHnd);

            }else {

                // mHost is passed only on this non-UDP path.
                ret = DTC.Create(param.mAddr, (short) param.mPort, param.mToken, param.mChID, param.mChData, param.mHost, bHnd);
            }
        }
        // Any nonzero DTC result is turned into -1 and the status is set to Close, so run() ends
        // at its first pass.
        if (ret == 0) {
            mDTCHandle = bHnd[0];
            mStatus = DTCStatus.GetConnectStatus;
        } else {
            mDTCHandle = 0;
            mStatus = DTCStatus.Close;
            ret = -1;
        }
        return ret;
    }

    protected ByteBuffer onAllocateBuffer(int len) {
        // -1 asks for the default size of 10240 bytes. The heap buffer backs readBuffer.array() in
        // run(), and little-endian order sets how getInt reads the timestamp.
        if (len == -1) {
            len = 1024 * 10;
        }
        return ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * 设置DTC 接口的调用方式
     *
     * @param flag
     */
    public void setDTCFlag(int flag) {
        // Replaces every bit rather than adding one; e.g. setDTCFlag(DTC_FLAG_READ |
        // DTC_FLAG_WRITE) stores 6.
        mFlag = flag;
    }

    public void clearDTCFlag(int flag) {
        // Clears only the given bits; clearDTCFlag(DTC_FLAG_WRITE) on 6 leaves 4.
        mFlag &= ~flag;
    }

    protected void setWriteFinish(boolean val) {
        bWriteFinish = val;
    }

    @Override
    public void run() {
        super.run();

        //读取
        int ret = -1;
        // Single-element arrays act as out-parameters for DTC.RecvFrame. len goes in as the buffer
        // capacity and comes back as the frame length or the size needed.
        int[] len = {0};
        int[] type = {0};
        int[] keyframe = {0};
        short no[] = {0};

        try {
            FrameInfo info = new FrameInfo();
            int delay_count = 0;

            // onPreInit() result: -1 throws and is reported as an error. Any other nonzero value
            // sleeps 2 s, 4 s, up to a cap of 10 s as delay_count stops at 5, then retries. 0
            // enters the state loop.
            do {
                ret = onPreInit();
                if (ret == -1) {
                    throw new IOException("dtx error!!!");
                }
                if (ret != 0) {
                    if (delay_count < 5) {
                        delay_count++;
                    }
                    Thread.sleep(delay_count * 2000);
                    continue;
                }
                // A zero timestamp baseline makes the first type-1 frame of this session the new
                // reference.
                mFirstTimeStamp = 0;
                ByteBuffer readBuffer = null;

                while (!bExit) {
                    if (mStatus == DTCStatus.GetConnectStatus) {
                        // A negative result is an error, 0 means connected, and a positive result
                        // means keep polling every 1 ms.
                        ret = DTC.GetConnectStatus(mDTCHandle);
                        if (ret < 0) {
                            Log.i(TAG, "dtc.error------->" + ret);
                            mStatus = DTCStatus.Close;
                            Message message = mEventHandler.obtainMessage(DTC_ERROR, DTC_ERROR_UNKNOWN, ret);
                            mEventHandler.sendMessage(message);
                        } else if (ret == 0) {
                            /**状态转换钩子*/
                            mStatus = DTCStatus.Run;
                            // mStatus is already Run here, and an IOException from the hook
                            // reaches the generic catch, which posts an error and ends the thread.
                            onDTCConnected();
                            Log.i(TAG, "dtc------->ok");
                        } else {
                            doSleep();
                        }
                    } else if (mStatus == DTCStatus.Run) {
                        //RECV FRAME
                        if ((mFlag & DTC_FLAG_READ) == DTC_FLAG_READ) {
                            // The buffer is kept across empty reads and set to null once onRead()
                            // receives it, so the next frame gets a fresh buffer.
                            if (readBuffer == null) {
                                readBuffer = onAllocateBuffer(-1);
                            }
                            readBuffer.clear();
                            len[0] = readBuffer.remaining();

                            ret = DTC.RecvFrame(mDTCHandle, readBuffer.array(), len, type, keyframe, no);
                            // Result 2 means the buffer is too small, and len holds the size
                            // reported. It is doubled before reallocating, e.g. 15000 gives a
                            // 30000-byte buffer, and the next pass reads again.
                            if (ret == 2) {
                                Log.w(TAG, "buffer too small.need------------>" + len[0]);
                                len[0] *= 2;

                                //重新分配
                                readBuffer = onAllocateBuffer(len[0]);
                                type[0] = 0;
                                keyframe[0] = 0;
                                no[0] = 0;

                            } else if (ret == 0) {
                                info.bKeyframe = keyframe[0] == 1;
                                info.mFramelen = len[0];
                                info.mFrameNO = no[0];
                                info.mFrametype = type[0];

                                if (bReadOnce) {
                                    bReadOnce = false;
                                    Message message = mEventHandler.obtainMessage(DTC_INFO, DTC_INFO_BUFFERING_START, 0);
                                    mEventHandler.sendMessage(message);
                                }

                                // position() is 0 after clear(), so the limit becomes the frame
                                // length and the buffer's trailing bytes are excluded.
                                readBuffer.limit(readBuffer.position() + info.mFramelen);
                                // Type-1 frames have a 32-bit timestamp at byte offset 4, read at
                                // an absolute index so the position does not move.
                                if (info.mFrametype == 1) {
                                    //将第一帧的时间戳详细当做基准 每次调整
                                    if (mFirstTimeStamp == 0) {
                                        mFirstTimeStamp = readBuffer.getInt(4/*time offset*/);
                                    }
                                    long befTime = mStartTimeOffset;
                                    mStartTimeOffset = readBuffer.getInt(4/*time offset*/) - mFirstTimeStamp;

                                    // Resets when time runs backwards or jumps more than 1000
                                    // since the previous frame. E.g. baseline 5000, previous
                                    // offset 200, timestamp 6500: offset 1500 gives a jump of
                                    // 1300, so both are set to 0 and the next type-1 frame sets a
                                    // new baseline.
                                    if (mStartTimeOffset < 0 || (mStartTimeOffset - befTime) > 1000) {
                                        mFirstTimeStamp = 0;
                                        mStartTimeOffset = 0;
                                        Log.w(TAG, String.format("fix error timestamp!!!"));
                                    }
                                }
                                // The same FrameInfo object is refilled for every frame, so a
                                // subclass that keeps it must copy its fields.
                                onRead(readBuffer, info);
                                readBuffer = null;
                            } else if (ret == 1) {
                                doSleep();
                            } else if (ret == 3) {
                                // Result 3 is an end packet: if the hook returns true the session
                                // goes on. Otherwise an empty type-1 keyframe marks the end for
                                // onRead(), BUFFERING_END is posted, and the loop stops.
                                if (onEndPacketReceived()) {

                                } else {
                                    info.bKeyframe = true;
                                    info.mFrameNO = 0;
                                    info.mFramelen = 0;
                                    info.mFrametype = 1;
                                    Log.w(TAG, "wait video consumer done!");
                                    onRead(ByteBuffer.allocate(0), info);

                                    Message message = mEventHandler.obtainMessage(DTC_INFO, DTC_INFO_BUFFERING_END, ret);
                                    mEventHandler.sendMessage(message);

                                    mStatus = DTCStatus.Close;
                                    bExit = true;
                                }

                            } else if (ret < 0) {
                                // A negative read result posts an error and sets Close; after the
                                // 1 s sleep the next pass sees Close and leaves.
                                Log.e(TAG, "error---------->" + ret);

                                Message message = mEventHandler.obtainMessage(DTC_ERROR, DTC_ERROR_UNKNOWN, ret);
                                mEventHandler.sendMessage(message);
                                mStatus = DTCStatus.Close;
                                Thread.sleep(1000);
                            }
                        }
                        // Runs in the same pass as reading, so with both flags set, onWrite() is
                        // called once for each RecvFrame attempt, even in a pass that just set
                        // Close.
                        if ((mFlag & DTC_FLAG_WRITE) == DTC_FLAG_WRITE) {
                            if (bWriteOnce) {
                                bWriteOnce = false;
                                Message message = mEventHandler.obtainMessage(DTC_INFO, DTC_INFO_WRITTING_START, 0);
                                mEventHandler.sendMessage(message);
                            }
                            onWrite();
                        }
                        if ((mFlag & DTC_FLAG_READ) != DTC_FLAG_READ && (mFlag & DTC_FLAG_WRITE) != DTC_FLAG_WRITE) {
                            ret = DTC.Run(mDTCHandle);
                            // -9 from DTC.Run is handled as the end of the session: BUFFERING_END
                            // is posted and the loop stops.
                            if (ret == -9) {
                                mStatus = DTCStatus.Close;
                                Message message = mEventHandler.obtainMessage(DTC_INFO, DTC_INFO_BUFFERING_END, ret);
                                mEventHandler.sendMessage(message);

                                bExit = true;
                            }
                        }
                    } else if (mStatus == DTCStatus.Close) {
                        bExit = true;
                        break;
                    } else if (mStatus == DTCStatus.UnInit) {
                        // UnInit means create() was never called before the loop; an error is
                        // posted with the last ret, which is 0 here.
                        mStatus = DTCStatus.Close;

                        Message message = mEventHandler.obtainMessage(DTC_ERROR, DTC_ERROR_UNKNOWN, ret);
                        mEventHandler.sendMessage(message);

                        Thread.sleep(1000);
                        break;
                    }

                }
            } while (!bExit);
        } catch (InterruptedException e) {
            // An interrupt, such as the one close() sends, ends the thread with no error message.
            Log.d(TAG, Log.getStackTraceString(e));
        } catch (Exception e) {
            // Other exceptions, including the IOException from onPreInit() returning -1, post one
            // error with the last ret.
            Message message = mEventHandler.obtainMessage(DTC_ERROR, DTC_ERROR_UNKNOWN, ret);
            mEventHandler.sendMessage(message);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }

            Log.d(TAG, Log.getStackTraceString(e));
        } finally {
            try {
                // Clears the worker's interrupt status, so the cleanup below runs with the flag
                // cleared.
                interrupted();
                if (mDTCHandle != 0) {
                    // The handle is closed only here, on the worker thread, and reset so that
                    // later sends use handle 0.
                    DTC.Close(mDTCHandle);
                    mDTCHandle = 0;
                }
                onPostUnInit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    protected int sendEmptyPacket() {
        return DTC.SendEmptyPacket(mDTCHandle);
    }

    protected int sendFrame(byte data[], int start, int len, short type) {
        // Sends len bytes of data starting at start, through the current handle.
        return DTC.SendFrame(mDTCHandle, data, start, len, type);
    }


    /**
     * Starts the dtc thread asynchronously.
     */
    public void open() {
        // Thread.start() may be called only once per object; a second open() throws
        // IllegalThreadStateException.
        start();
    }

    /**
     * Closes the dtc, drops the listeners and waits for the thread to finish.
     */
    public void close() {
        // Listeners are cleared first, so messages still queued are dropped by the handler.
        // interrupt() wakes any sleep, and join() waits until the finally block has closed the
        // handle, which blocks the calling thread meanwhile.
        mStatus = DTCStatus.Close;
        mInfoListener = null;
        mErrorListener = null;

        bExit = true;

        mStartTimeOffset = 0;
        mFirstTimeStamp = 0;
        try {
            interrupt();
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 等待外部事件
     *
     * @throws InterruptedException
     */
    protected void doSleep() throws InterruptedException {
        // Polling interval of 1 ms for both connect and empty-read waits.
        Thread.sleep(1);
    }


    protected int sendSendEmptyPacket() {
        return DTC.SendEmptyPacket(mDTCHandle);
    }


    /**
     * Connection settings read by create(); only mAddr, mPort and mToken are checked there.
     */
    public static class DTCParam {
        public String mAddr;
        public int mPort;
        public String mToken;
        public String mChID;
        public String mChData;
        public String mHost;

        public DTCParam() {

        }

        public DTCParam(String addr, int port, String token, String id, String data, String host) {
            mHost = host;
            mChData = data;
            mChID = id;
            mToken = token;
            mPort = port;
            mAddr = addr;
        }

    }

    public static class FrameInfo {
        public int mFramelen;
        public int mFrameNO;
        public int mFrametype;
        public boolean bKeyframe;


    }


    public interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param player the DTCReader the error pertains to
         * @param what   the type of error that has occurred:
         * @param extra  an extra code, specific to the error. Typically
         *               implementation dependent.
         */
        void onError(AbstractDTC player, int what, int extra);
    }

    public interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param player the DTCReader the info pertains to.
         * @param what   the type of info or warning.
         * @param extra  an extra code, specific to the info. Typically
         *               implementation dependent.
         */

        void onInfo(AbstractDTC player, int what, int extra);
    }

    /**
     * Reads the outer object's listener fields when each message is handled, not when it is
     * posted.
     */
    private class EventHandler extends Handler {
        private AbstractDTC mDTCPlayer;

        public EventHandler(AbstractDTC player, Looper looper) {
            super(looper);
            mDTCPlayer = player;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case DTC_ERROR:
                    if (mErrorListener != null) {
                        mErrorListener.onError(mDTCPlayer, msg.arg1, msg.arg2);
                    }

                    break;
                case DTC_INFO:
                    if (mInfoListener != null) {
                        mInfoListener.onInfo(mDTCPlayer, msg.arg1, msg.arg2);
                    }
            }
        }
    }

    // 将int按无符号32位数转换为long
    public static final long uint2Long(int uint) {
        // Keeps only the low 32 bits, e.g. -1 becomes 4294967295.
        return 0x00000000FFFFFFFFl & (long) uint;
    }

    protected void onDTCConnected() throws IOException {
    }

    protected void onRead(ByteBuffer byteBuffer, FrameInfo frameInfo) throws InterruptedException {
    }

    protected void onWrite() throws IOException, InterruptedException {

    }

    /**
     * Return true to stay in the session after an end packet, false to end it.
     */
    protected boolean onEndPacketReceived() {
        return false;
    }

    /**
     * Return 0 to start, -1 to abort, or any other value to retry after a growing delay.
     */
    protected int onPreInit() throws Exception {
        return 0;
    }

    /**
     * Called after the handle is closed on every exit path; an IOException from it is only
     * printed.
     */
    protected void onPostUnInit() throws IOException {
    }

}
