package com.melraro.va.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.mcu.R;
import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.common.DisplayFilter;
import com.melraro.va.StreamParam;
import com.melraro.va.TSTextureView;
import com.melraro.va.VAHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * The base of the live video screens. It plays one camera (mResInfo, from the extra
 * "extra-res-info" or "extra_input_video") of the platform channel mMC into the render view
 * through VAHelper, once onCreate of the subclass has set mMC, unless startVideoRightNow() says
 * otherwise. It offers snapshots, recording, sound and press-to-talk; the subclass fills the bottom
 * panel (onInitBottomContainer) and lays the screen out per orientation (configurationChangedToView).
 */
public class LiveVideoActivity extends AppCompatActivity {
    protected PeerUnit mInputVideo;
    protected MCHelper.ResInfo mResInfo;
    protected MC mMC;
    protected String mSnapShotDirectoryPath;
    protected String mRecordDirectoryPath;
    protected VAHelper.VABundle mBundle;
    protected VAHelper.VABundle mAudioBundle;
    protected LiveVideoHelper mHelper;
    private String mFixedAddress;
    private volatile Thread mStepThread;
    private boolean mRecording;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_video);
        Intent intent = getIntent();
        mInputVideo = intent.getParcelableExtra("extra_input_video");
        mResInfo = intent.getParcelableExtra("extra-res-info");
        if (mResInfo == null) {
            mResInfo = new MCHelper.ResInfo(mInputVideo.getPuid(), "IV", mInputVideo.getResIdx());
        }
        mFixedAddress = intent.getStringExtra("key-fixed-address");
        mHelper = new LiveVideoHelper();
        setSupportActionBar(mHelper.mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(mInputVideo != null ? mInputVideo.getName() : mResInfo.getPuid());
        onInitBottomContainer();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        configurationChangedToView(getResources().getConfiguration());
        if (startVideoRightNow()) {
            doStartVideo();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configurationChangedToView(newConfig);
    }

    @Override
    protected void onDestroy() {
        doStopVideo();
        super.onDestroy();
    }

    /** The back key turns a landscape screen back to portrait; in portrait it closes the screen. */
    @Override
    public void onBackPressed() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** In landscape the video fills the screen and the bottom panel goes. */
    protected void configurationChangedToView(Configuration newConfig) {
        boolean land = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        View frame = findViewById(R.id.live_video_frame);
        ViewGroup.LayoutParams lp = frame.getLayoutParams();
        lp.height = land ? ViewGroup.LayoutParams.MATCH_PARENT : getResources().getDimensionPixelSize(R.dimen.live_video_height);
        frame.setLayoutParams(lp);
        mHelper.mBottomOperationContainer.setVisibility(land ? View.GONE : View.VISIBLE);
        if (land) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Starts streaming mResInfo over mMC into the render view. */
    protected void doStartVideo() {
        StreamParam param = new StreamParam();
        if (mFixedAddress != null) {
            param.setString("fixed-address", mFixedAddress);
        }
        final VAHelper.VABundle bundle = VAHelper.start(this, mHelper.mRenderView, mResInfo.getPuid(), mResInfo.getType(), mResInfo.getIdx(), mMC, param);
        mBundle = bundle;
        onBundleCreated(bundle, param);
        findViewById(R.id.live_video_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.error_description).setVisibility(View.GONE);
        mStepThread = new Thread(() -> step(bundle), "LIVE");
        mStepThread.start();
    }

    /** Runs the stream until it is stopped or fails; the first frame shown calls onVideoDisplayed. */
    private void step(VAHelper.VABundle bundle) {
        boolean shown = false;
        try {
            while (mStepThread == Thread.currentThread()) {
                int code = VAHelper.nextStep(bundle);
                if (code == VAHelper.NO_DATA) {
                    Thread.sleep(3);
                } else if (code != 0) {
                    runOnUiThread(() -> onStreamError(bundle, code));
                    return;
                } else if (!shown) {
                    shown = true;
                    runOnUiThread(() -> {
                        if (bundle == mBundle) {
                            onVideoDisplayed();
                        }
                    });
                }
            }
        } catch (InterruptedException ignored) {
            // stopped
        }
    }

    private void onStreamError(VAHelper.VABundle bundle, int code) {
        if (bundle != mBundle) {
            return;
        }
        doStopVideo();
        if (!handleErrorCode(code)) {
            TextView error = findViewById(R.id.error_description);
            error.setText(DisplayFilter.translate(this, code));
            error.setVisibility(View.VISIBLE);
        }
    }

    /** Stops the stream, with its recording and call. */
    protected void doStopVideo() {
        Thread thread = mStepThread;
        mStepThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        if (mBundle != null) {
            VAHelper.stop(mBundle);
        }
        mBundle = null;
        mAudioBundle = null;
        mRecording = false;
        showRecording();
        findViewById(R.id.live_video_progress).setVisibility(View.GONE);
    }

    /** Saves the shown frame as a JPEG into mSnapShotDirectoryPath. */
    protected void doTakeSnapshot() {
        TSTextureView view = (TSTextureView) mHelper.mRenderView;
        if (mBundle == null || view.getVideoWidth() <= 0) {
            Toast.makeText(this, R.string.live_video_no_picture, Toast.LENGTH_SHORT).show();
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getVideoWidth(), view.getVideoHeight(), Bitmap.Config.ARGB_8888);
        view.getBitmap(bitmap);
        File file = new File(mSnapShotDirectoryPath, fileName() + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            Toast.makeText(this, file.getPath(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Timber.w(e);
        }
        bitmap.recycle();
    }

    /** Starts or stops recording the stream into mRecordDirectoryPath (an .mp4 per segment). */
    protected void onRecordOrStop(View view) {
        if (mRecording) {
            VAHelper.stopRecord(mBundle);
            mRecording = false;
        } else if (mBundle != null) {
            new File(mRecordDirectoryPath).mkdirs();
            mRecording = VAHelper.startRecord(mBundle, mRecordDirectoryPath + "/" + fileName(), isAudioEnabled()) == 0;
        }
        showRecording();
    }

    private void showRecording() {
        mHelper.mRecord.setSelected(mRecording);
        if (mHelper.mRecordLand != null) {
            mHelper.mRecordLand.setSelected(mRecording);
        }
    }

    private String fileName() {
        return mResInfo.getPuid() + "_" + mResInfo.getIdx() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /** Turns the sound of mAudioBundle on or off. */
    public void onEnableOrDisablePlayAudio(View view) {
        int state = isAudioEnabled() ? 0 : 2;
        if (mAudioBundle != null && canModifyAudioStatus(mAudioBundle, state)) {
            VAHelper.enableAudio(mAudioBundle, state);
            mHelper.mPlayAudio.setImageState(state == 0 ? new int[]{} : new int[]{android.R.attr.state_pressed}, true);
        }
    }

    protected boolean isAudioEnabled() {
        return mAudioBundle != null && VAHelper.isAudioEnabled(mAudioBundle);
    }

    /** Asked before the sound of a bundle is changed to state (0 off). */
    protected boolean canModifyAudioStatus(VAHelper.VABundle bundle, int state) {
        return true;
    }

    /** The first frame is shown. */
    protected void onVideoDisplayed() {
        findViewById(R.id.live_video_progress).setVisibility(View.GONE);
        ((TSTextureView) mHelper.mRenderView).setVideoSize(mBundle.mVideoWidth, mBundle.mVideoHeight);
        mAudioBundle = mBundle;
    }

    /** A separate sound stream is ready. */
    protected void onCompositeAudioInited(VAHelper.VABundle bundle) {
        mAudioBundle = bundle;
    }

    /** A tap on the video in landscape; true when handled. */
    protected boolean doHandleOnLand() {
        return false;
    }

    /** The stream's bundle and parameters exist, before it runs; 0 to go on. */
    protected int onBundleCreated(VAHelper.VABundle bundle, StreamParam streamParam) {
        return 0;
    }

    protected void onInitBottomContainer() {
    }

    protected void onPagerItemTalk() {
    }

    protected void onPagerItemPTZ() {
    }

    /** A press-to-talk call has ended. */
    protected void onStopCall() {
    }

    /** Whether the camera takes empty packets to keep the stream alive. */
    protected boolean isCameraSupportEmptyPackage() {
        return false;
    }

    /** The stream failed with error; false lets this screen show it. */
    public boolean handleErrorCode(int error) {
        return false;
    }

    /** False when the subclass calls doStartVideo itself. */
    protected boolean startVideoRightNow() {
        return true;
    }

    /** The screen's views, press-to-talk and the tap on the video. */
    public class LiveVideoHelper {
        public final Toolbar mToolbar = findViewById(R.id.live_video_toolbar);
        public final View mRenderView = findViewById(R.id.live_video_render);
        public final View mLiveVideoBar = findViewById(R.id.live_video_bar);
        public final ImageButton mPlayAudio = findViewById(R.id.live_video_play_audio);
        public final View mTakePicture = findViewById(R.id.live_video_take_picture);
        public final View mRecord = findViewById(R.id.live_video_record);
        public final View mBottomOperationContainer = findViewById(R.id.live_video_bottom_panel_container);
        public ImageButton mPlayAudioLand;
        public ImageButton mRecordLand;
        public View mPressTalkPanel;
        public ImageButton mPressTalk;
        public final GestureDetector mGD = new GestureDetector(LiveVideoActivity.this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && doHandleOnLand();
            }
        });
        private ImageButton mOtherPressTalk;
        private boolean mTalking;

        LiveVideoHelper() {
            mPlayAudio.setOnClickListener(LiveVideoActivity.this::onEnableOrDisablePlayAudio);
            mTakePicture.setOnClickListener(v -> doTakeSnapshot());
            mRecord.setOnClickListener(LiveVideoActivity.this::onRecordOrStop);
            mRenderView.setOnTouchListener((v, event) -> {
                mGD.onTouchEvent(event);
                return true;
            });
        }

        /** The second talk button (landscape), which shows the talk state too. */
        public void setOtherPressTalk(ImageButton button) {
            mOtherPressTalk = button;
        }

        /** Holding the button talks to the camera; letting go ends the call, then onStopCall. */
        public void initPressTalk(ImageButton button) {
            button.setOnTouchListener((v, event) -> {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN && mBundle != null) {
                    VAHelper.startCall(mBundle);
                    setTalking(true);
                } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mTalking) {
                    if (mBundle != null) {
                        VAHelper.stopCall(mBundle);
                    }
                    setTalking(false);
                    onStopCall();
                }
                return false;
            });
        }

        private void setTalking(boolean talking) {
            mTalking = talking;
            for (View button : new View[]{mPressTalk, mOtherPressTalk}) {
                if (button != null) {
                    button.setSelected(talking);
                }
            }
        }
    }
}
