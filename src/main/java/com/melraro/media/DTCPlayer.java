/*
 * Plays a stream of framed video buffers on its own thread: a producer hands frames to onVideo,
 * which records a timestamp and queues them, and run takes them off the queue and drives a
 * VideoRender. Rendering starts only at a key frame (byte 8 equal to 1), whose width and height at
 * offsets 12 and 14 fix the session; a frame with another size ends that session and is
 * re-examined as a possible new start. The renderer is built once, from the first key frame, and
 * reused. Callers construct the player, call startVideo, feed onVideo, and finish with stopVideo;
 * render failures reach the OnErrorListener.
 */
package com.melraro.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.melraro.media.util.AbstractDTC;
import com.melraro.media.util.codec.SWVideoRenderImpl;
import com.melraro.media.util.codec.VideoRender;
import com.melraro.media.util.codec.VideoRenderImpl;
import com.melraro.media.util.codec.VideoRenderWrapper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DTCPlayer extends Thread implements MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "DTCPlayer";
    /**
     * Code passed to the listener when the render loop throws anything other than
     * InterruptedException.
     */
    public static final int MEDIA_ERROR_RANDER = -1005;
    public static final int MEDIA_ERROR = 2;
    private static final String MIME_TYPE_AVC = "video/avc";
    private static final String MIME_TYPE_HEVC = "video/hevc";

    private OnErrorListener listener;
    public interface OnErrorListener{
        boolean onError(int what);
    }
    public DTCPlayer(Surface surface,OnErrorListener listener){
        super("DTCPlayer");
        Log.i(TAG, "versionName--------------->2.0.18.0830" );
        this.mSurface = surface;
        this.listener=listener;
    }

    /**
     * Written by the producer in onVideo and read by the render thread, so it is volatile; it
     * holds the newest queued frame's time, not necessarily the one being rendered.
     */
    private volatile long mLastQTS;

    private boolean bExit = false;

    /**
     * Bounded at 100 frames, so put in onVideo blocks the producer while the render thread lags.
     */
    private ArrayBlockingQueue<ByteBuffer> mFrameQueue = new ArrayBlockingQueue<>(100);


    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(-16);
        ByteBuffer videoBuf = null;
        do{
            try{
                // A buffer left over from the inner loop (size change or failed render) is kept
                // and re-examined here instead of polling a new one.
                if (videoBuf == null)
                    videoBuf = mFrameQueue.poll(10, TimeUnit.MILLISECONDS);
                if(videoBuf!=null){
                    // byte 8: frame type, 1 = key frame
                    int nType=videoBuf.get(8);
                    if(nType==1){
                        Log.i(TAG, "---------->关键帧" );
                        short w=videoBuf.getShort(12);
                        short h=videoBuf.getShort(14);
                        Log.i(TAG, "w,h------->"+w+","+h );
                        // Only the first key frame picks the codec path; later key frames, even
                        // after a size change, reuse the same renderer.
                        if (mVideoRender == null) {
                            mVideoRender = getVideoRender(videoBuf);
                        }

                        VideoRender render = mVideoRender;
                        if (render == null)
                            throw new IllegalStateException("getVideoRender error, no video render!");
                        render.setSpeed(1);
                        render.onRendStart(videoBuf);
                        // Inner loop renders consecutive frames of one size until exit, a size
                        // change, or an exception.
                        while(!bExit){
                            if (videoBuf == null)
                                videoBuf = mFrameQueue.poll(1, TimeUnit.MILLISECONDS);
                            if (videoBuf == null)
                            {
                                // Continuing instead of blocking longer keeps the bExit check
                                // running about once per millisecond.
                                continue;
                            }
                            short w2=videoBuf.getShort(12);
                            short h2=videoBuf.getShort(14);
                            // Example: a session started at 1280x720 meets a 1920x1080 frame; the
                            // loop breaks with that frame still held, the renderer is stopped, and
                            // the outer loop restarts it if the frame is a key frame or drops it
                            // if not.
                            if(w2!=w||h2!=h){
                                Log.i(TAG, "w2,h2------->"+h2+","+w2 );
                                Log.w(TAG, String.format("video size changed!"));
                                break;
                            }
                            // When onRend returns false the buffer is kept and the same frame is
                            // offered again on the next pass.
                            if (render.onRend(videoBuf, mLastQTS)) {
                                videoBuf = null;
                            }
                        }
                        render.onRendStop();
                    }else{
                        // Frames before a key frame cannot start decoding, so they are discarded.
                        videoBuf=null;
                        Log.i(TAG, "---------->非关键帧" );
                    }
                }

            }catch (InterruptedException ex){
                ex.printStackTrace();
                break;
            }catch (Exception ex){
                listener.onError(MEDIA_ERROR_RANDER);
                Log.e(TAG, "DTCPlayer------>"+ex.getLocalizedMessage() );
                ex.printStackTrace();
                break;
            }
        }while (!bExit);
        // Stops the renderer again on the way out, since an exception or interrupt can skip the
        // inner-loop stop.
        try{
            if (mVideoRender != null)
                mVideoRender.onRendStop();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        mVideoRender = null;
    }

    public void startVideo(){
        bExit = false;
        this.start();
    }
    /**
     * The interrupt wakes the thread from poll, and join returns only after run has stopped the
     * renderer.
     */
    public void stopVideo(){
        bExit = true;
        this.interrupt();
        try{
            this.join();
        }catch (InterruptedException ex){
            ex.printStackTrace();
        }
    }

    public void onVideo(ByteBuffer videoBuf){
        // an empty buffer means: wait until the queue has been drained
        if (videoBuf.capacity() == 0){
            synchronized (mFrameQueue) {
                while (!mFrameQueue.isEmpty()) {
                    try {
                        mFrameQueue.wait(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                Log.w(TAG, "video consumer done!");
            }
            return;
        }

        // Unsigned 32-bit value at offset 4 scaled by 1000, set before put so it updates even
        // while the queue is full.
        mLastQTS = AbstractDTC.uint2Long(videoBuf.getInt(4)) * 1000;
        try {
            Log.i(TAG, "put------------->" );
            mFrameQueue.put(videoBuf);
        }catch (InterruptedException ex){
            ex.printStackTrace();
            // On interrupt the frame is dropped rather than queued.
            Thread.interrupted();
        }
    }

    protected Surface mSurface;

    private VideoRender mVideoRender;
    protected VideoRender getVideoRender(ByteBuffer videoBuf) {

        // H.265 streams, and any stream before Jelly Bean, use the software renderer; other
        // streams use the MediaCodec-based renderer with a fixed render time.
        if (MediaPlayer.isH265(videoBuf)) {
            return new VideoRenderWrapper(new SWVideoRenderImpl(mSurface, this, this, 300));
        }else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                return new VideoRenderWrapper(new SWVideoRenderImpl(mSurface, this, this, 300));
            else {
                VideoRenderWrapper render = new VideoRenderWrapper(new VideoRenderImpl(mSurface, this,this,this,false));
                render.setFixRenderTime(true);
                return render;
            }
        }
    }


    /**
     * Looks for any decoder listing video/hevc; Lollipop and later use the REGULAR_CODECS list,
     * Jelly Bean up to Lollipop the indexed API, and older releases report false.
     */
    protected boolean hevcAvailable(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecList mediaList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                final MediaCodecInfo[] codecInfos = mediaList.getCodecInfos();
                for (MediaCodecInfo codecInfo : codecInfos) {
                    if (codecInfo.isEncoder())
                        continue;
                    final List<String> mTypes = Arrays.asList(codecInfo.getSupportedTypes());
                    Log.d(TAG, String.format("decoder %s support:%s", codecInfo.getName(), mTypes));
                    if (mTypes.contains(MIME_TYPE_HEVC))
                        return true;
                }

            } else {
                int count = MediaCodecList.getCodecCount();

                for (int i = 0; i < count; ++i) {
                    MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

                    if (info.isEncoder()) {
                        continue;
                    }
                    final List<String> mTypes = Arrays.asList(info.getSupportedTypes());
                    Log.d(TAG, String.format("decoder %s support:%s", info.getName(), mTypes));
                    if (mTypes.contains(MIME_TYPE_HEVC))
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "--------------->解码错误");
        listener.onError(what);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        Log.i(TAG, "onPrepared--------->" );
    }
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "info--------->"+what );
        return false;
    }
}
