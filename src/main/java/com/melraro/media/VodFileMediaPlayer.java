/*
 * Plays a recorded file by wiring a Reader, which fetches frames, to a Player, which draws them.
 * setSurface starts both. The Reader's pre-init step asks the platform for the stream address
 * through Api.startVodStream, and each frame it reads goes straight to the Player. The Player
 * creates the render on the first frame. A pause given before that is kept and applied to the
 * render when it is created, while a speed set before that is dropped.
 */
package com.melraro.media;

import android.content.Context;
import android.view.Surface;

import com.melraro.media.bean.ResInfo;
import com.melraro.media.bean.StreamInfo;
import com.melraro.media.bean.VodFileInfo;
import com.melraro.media.util.AbstractDTC;
import com.melraro.media.util.codec.SWVideoRenderImpl;
import com.melraro.media.util.codec.VideoRender;
import com.melraro.media.util.codec.VideoRenderImpl;
import com.melraro.media.util.codec.VideoRenderWrapper;

import java.nio.ByteBuffer;

/**
 * Plays one recorded file of a camera from VodFileInfo.mStartTime (ms) on: the platform tells
 * where the file is streamed from, a DTC reader fetches its frames and a DTCPlayer draws them.
 * Errors are reported as MEDIA_ERROR_IO with the platform's or the transport's code.
 */
public class VodFileMediaPlayer extends MediaPlayer {
    protected Channel mChannel;
    private final ResInfo mResInfo;
    private final VodFileInfo mFile;
    private final StreamParam2 mParam;
    private Reader mReader;
    private Player mPlayer;
    private volatile VideoRender mRender;
    private boolean bPause = false;

    public VodFileMediaPlayer(Context context, Channel channel, ResInfo resInfo, VodFileInfo file, StreamParam2 param) {
        mChannel = channel;
        mResInfo = resInfo;
        mFile = file;
        mParam = param;
    }

    /** Called before the stream is connected: a subclass may change its address. */
    protected void onDTCCreateParam(StreamInfo info) {
    }

    @Override
    public void setSurface(Surface surface) {
        // The player is started before the reader opens, so every frame that onRead hands over has
        // a player to go to.
        mPlayer = new Player(surface);
        mPlayer.startVideo();
        mReader = new Reader();
        mReader.setDTCFlag(AbstractDTC.DTC_FLAG_READ);
        // A platform code saved by onPreInit wins over the transport's code, so a refused request
        // reports the platform's reason.
        mReader.setOnErrorListener((dtc, what, extra) -> notifyError(MEDIA_ERROR_IO, mReader.mError != 0 ? mReader.mError : extra));
        mReader.setOnInfoListener((dtc, what, extra) -> {
            // The end of buffering is taken as the end of the file and reported as completion,
            // which stops the player.
            if (what == AbstractDTC.DTC_INFO_BUFFERING_END) {
                notifyCompletion();
            }
        });
        mReader.open();
    }

    @Override
    public int getCurrentPosition() {
        // Read once into a local, so the null check and the call use the same render even while
        // the render thread publishes a new one.
        VideoRender render = mRender;
        return render == null ? 0 : render.getCurrentPosition();
    }

    @Override
    public void setSpeed(float speed) {
        VideoRender render = mRender;
        if (render != null) {
            render.setSpeed(speed);
        }
    }

    @Override
    public synchronized void play() {
        // The flag is kept under the lock shared with getVideoRender, so a pause given before the
        // render exists is applied when it is created.
        bPause = false;
        if (mRender != null) {
            mRender.play();
        }
    }

    @Override
    public synchronized void pause() {
        bPause = true;
        if (mRender != null) {
            mRender.pause();
        }
    }

    @Override
    public void stop() {
        // Set first, so notifications already posted to the main thread are dropped by
        // MediaPlayer's checks.
        bStopped = true;
        if (mReader != null) {
            mReader.close();
        }
        if (mPlayer != null) {
            mPlayer.stopVideo();
        }
    }

    @Override
    public boolean isPlaying() {
        // True from creation until stop or pause, even before any frame is drawn.
        return !bStopped && !bPause;
    }

    /** Fetches the file's frames and hands them to the player. */
    private class Reader extends AbstractDTC {
        volatile int mError = 0;

        @Override
        protected int onPreInit() {
            StreamInfo info = new StreamInfo();
            // On a nonzero result the code is kept for the error listener, and -1 is returned
            // instead of creating the connection.
            mError = Api.startVodStream(mChannel, mResInfo, mFile, mFile.mStartTime, info);
            if (mError != 0) {
                return -1;
            }
            // The platform's address is replaced by the one the app reached it at, and after that
            // a subclass may still change it.
            if (mChannel.shouldFixAddress()) {
                info.mIP = mChannel.getOriginalIP();
            }
            onDTCCreateParam(info);
            return create(new DTCParam(info.mIP, info.mPort, info.mToken, null, null, null));
        }

        @Override
        protected void onRead(ByteBuffer frame, FrameInfo info) {
            mPlayer.onVideo(frame);
        }
    }

    /** Draws the frames, with a render chosen by the stream's codec and the parameters. */
    private class Player extends DTCPlayer {
        Player(Surface surface) {
            super(surface, what -> {
                // Player errors are reported with extra 0, since there is no platform code to
                // pass.
                notifyError(what, 0);
                return false;
            });
        }

        @Override
        protected VideoRender getVideoRender(ByteBuffer frame) {
            VideoRender render;
            // H.265 frames, or a parameter forbidding hardware decoding, get the software render
            // with a video delay defaulting to 300; all other frames get the hardware render.
            // Either one is wrapped, so a pause holds the render thread.
            if (isH265(frame) || mParam.getBoolean(StreamParam2.KEY_BOOLEAN_FORBID_HW_ON_VIDEO, false)) {
                render = new VideoRenderWrapper(new SWVideoRenderImpl(mSurface, this, this,
                        mParam.getInteger(StreamParam2.KEY_INT_VIDEO_DELAY_US, 300)));
            } else {
                render = new VideoRenderWrapper(new VideoRenderImpl(mSurface, this, this, this, false, mParam));
            }
            // The pause check and the publishing share one lock with play and pause, so a pause
            // cannot slip in between the check and the assignment.
            synchronized (VodFileMediaPlayer.this) {
                if (bPause) {
                    render.pause();
                }
                mRender = render;
            }
            return render;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            notifyInfo(what, extra);
            return false;
        }
    }
}
