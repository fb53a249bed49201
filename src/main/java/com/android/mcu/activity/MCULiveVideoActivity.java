/*
 * Plays one live camera stream on top of the inherited live-video screen, and adds a camera
 * switcher, landscape overlay buttons for audio, snapshot, record and talk, and pan-tilt panes for
 * both orientations. onCreate settles which camera to show, builds the list of cameras that can be
 * switched to, and hands the landscape buttons to the shared helper. The base class then calls
 * back into onBundleCreated to fill in stream parameters, and into onVideoDisplayed,
 * onCompositeAudioInited and onStopCall, each of which re-applies the remembered audio state.
 * configurationChangedToView swaps the layout whenever orientation changes. Audio on or off is
 * remembered per device under "audio_state_pressed" plus the device id, and each audio path
 * updates both the portrait and the landscape audio button.
 */
package com.android.mcu.activity;

import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.activity.LoginActivity;
import com.melraro.android.mcu.activity.VideoSettingActivity;
import com.melraro.android.mcu.common.SharePreHelper;
import com.melraro.android.mcu.fragment.PTZCtrlLandFragment;
import com.melraro.android.mcu.fragment.PTZCtrlPortFragment;
import com.melraro.android.mcu.view.MyLinearLayout;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSNode;
import com.melraro.va.StreamParam;
import com.melraro.va.TSTextureView;
import com.melraro.va.VAHelper;
import com.melraro.va.app.LiveVideoActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Also receives events from the root layout; receiverEvent is registered for them but does
 * nothing.
 */
public class MCULiveVideoActivity extends LiveVideoActivity implements View.OnClickListener, MyLinearLayout.ReceiveEvent {

    /**
     * Key in the default preferences; a missing value counts as true, which lets the pinch hint
     * show.
     */
    public static final String KEY_PTZ_TIP_GESTURE_HINT = "key-ptz-tip-gesture-hint";
    /**
     * Cameras offered by the camera-select menu, in dialog order; after onCreate it holds at least
     * one entry, because an absent or empty list falls back to the current camera.
     */
    private ArrayList<TSNode> cameraList;
    private ViewPager mBottomPaneViewPager;
    private PTZCtrlLandFragment ptzCtrlLandFragment;
    private PTZCtrlPortFragment ptzCtrlPortFragment;
    /**
     * True while the configuration is landscape; only configurationChangedToView sets it, and
     * doHandleOnLand reads it.
     */
    private boolean fullscreenRend = false;
    private MyLinearLayout rootView;
    private boolean isRecording;
    private ImageButton mPlayAudioLand;
    private ImageButton mTakePictureLand;
    private ImageButton mRecordLand;
    private ImageButton mTalkLand;
    /**
     * Thumbnails go under the app's private files directory, while snapshots and recordings go
     * under MCUApp.sRootPath.
     */
    private String mThumbSnapShotDirectoryPath;
    /**
     * Pinch-hint popup; set to null when its button dismisses it, so a new hint can be built
     * later.
     */
    private PopupWindow mVideoPinchPopup;
    private FrameLayout ptzLandLayout;
    private LinearLayout talkLandLayout;
    private TextView mResName;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Portrait is forced before super.onCreate so the first layout is the portrait one; the
        // full-screen menu item switches orientation later.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Runs before super.onCreate so that any extra it adds is already on the intent when the
        // base class starts.
        initDevice();
        super.onCreate(savedInstanceState);
        if (mInputVideo == null) {
            // Only "extra-res-info" was sent: the camera is the device tree's, or one made from
            // the resource when the tree lacks it; the camera list holds that camera.
            mInputVideo = new InputVideo();
            mInputVideo.setPuid(mResInfo.getPuid());
            mInputVideo.setResIdx(mResInfo.getIdx());
            mInputVideo.mName = getTitle().toString();
            // Looks the device up from the root of the device tree; when the puid is not found, or
            // the node at that id is not an InputVideo, the camera built above, named after the
            // activity title, is kept.
            PeerUnit device = MCUApp.findByPUID(MCUApp.sRoot, mResInfo.getPuid());
            TSNode camera = device == null ? null : device.findById(mInputVideo.id());
            if (camera instanceof InputVideo) {
                mInputVideo = (InputVideo) camera;
                setTitle(mInputVideo.getName());
            }
        }
        // getExtras() is null when the intent carries no extras at all; in that case, and when
        // "Camera-List" is missing or empty, the list holds only the current camera.
        Bundle cameraListBundle = this.getIntent().getExtras();
        if(cameraListBundle == null) {
            cameraList = new ArrayList<>();
            cameraList.add(mInputVideo);
        }else {
            cameraList = cameraListBundle.getParcelableArrayList("Camera-List");
            if(cameraList == null) {
                cameraList = new ArrayList<>();
            }
            if(cameraList.size() == 0) {
                cameraList.add(mInputVideo);
            }
        }

        // mMC must be set here, before the landscape pan-tilt fragment below receives it through
        // setChannel.
        mMC = MCUApp.sMc;
        mSnapShotDirectoryPath = MCUApp.sRootPath + "/SNAPSHOT";
        mRecordDirectoryPath = MCUApp.sRootPath + "/RECORD";
        mThumbSnapShotDirectoryPath = getFilesDir().getAbsolutePath() + "/THUMB_SNAPSHOT";
        // A failed mkdirs is only logged; the later thumbnail write then fails with an
        // IOException, which saveThumbPic catches.
        File thumbSnapshotDir = new File(mThumbSnapShotDirectoryPath);
        if(!thumbSnapshotDir.exists()) {
            boolean isCreated = thumbSnapshotDir.mkdirs();
            if (!isCreated) {
                Timber.e("create mThumbSnapShotDirectoryPath:%s, failed", mThumbSnapShotDirectoryPath);
            }else {
                Timber.i("create mThumbSnapShotDirectoryPath:%s, success", mThumbSnapShotDirectoryPath);
            }
        }
        ptzLandLayout = findViewById(R.id.ptz_land_layout);
        talkLandLayout = findViewById(R.id.talk_land_layout);
         rootView = findViewById(R.id.live_video_root);
        // The landscape pan-tilt fragment sits in the layout statically, so it exists now; the
        // portrait one is only looked up once its pager page is built.
        ptzCtrlLandFragment = (PTZCtrlLandFragment) getSupportFragmentManager().findFragmentById(R.id.ptz_land_fragment);
        ptzCtrlLandFragment.setChannel(mMC, mResInfo, this);
        initTalkView();
        // The name label sits in the live video bar; configurationChangedToView shows it only in
        // landscape.
        mResName = mHelper.mLiveVideoBar.findViewById(R.id.tv_res_name);
        if(mInputVideo != null) {
            mResName.setText(mInputVideo.getName());
        }else {
            mResName.setText(getIntent().getStringExtra("extra-res-name"));
        }
        rootView.setmReceiveEvent(this);
    }

    /**
     * Builds a PeerUnit from the plain "puid", "address", "idx" and "name" extras and stores it
     * back on the intent as "extra_input_video". It leaves the intent untouched when the puid or
     * the address is empty; a missing idx counts as 0.
     */
    private void initDevice() {
        if (!TextUtils.equals("melraro", "neutral"))
            return;
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String puid = bundle.getString("puid");
            String address = bundle.getString("address");
            if (TextUtils.isEmpty(puid) || TextUtils.isEmpty(address)) {
                return;
            }
            int idx = bundle.getInt("idx", 0);

            PeerUnit peerUnit = new PeerUnit();
            peerUnit.mName = bundle.getString("name","视频");
            peerUnit.setPuid(puid);
            peerUnit.setResIdx(idx);
            intent.putExtra("extra_input_video", peerUnit);
            setIntent(intent);
        }
    }

    /**
     * The audio, picture and record buttons in landscape all go through onClick. The landscape
     * talk button gets its press-to-talk handling from the helper, which is also given the
     * landscape audio and record buttons.
     */
    private void initTalkView() {
        mPlayAudioLand = findViewById(R.id.video_land_enable_audio);
        mTakePictureLand = findViewById(R.id.video_land_take_picture);
        mRecordLand = findViewById(R.id.video_land_record);
        mTalkLand = findViewById(R.id.video_land_talk);
        mPlayAudioLand.setOnClickListener(this);
        mTakePictureLand.setOnClickListener(this);
        mRecordLand.setOnClickListener(this);

        mHelper.mPlayAudioLand = mPlayAudioLand;
        mHelper.mRecordLand = mRecordLand;
        mHelper.setOtherPressTalk(mTalkLand);
        mHelper.initPressTalk(mTalkLand);
    }

    /**
     * For the audio bundle, returns true only when the stored audio flag for this device is on and
     * state is non-zero; every other bundle gets true. Example: flag on with state 2 gives true,
     * flag on with state 0 gives false, and flag off gives false for any state.
     */
    protected boolean canModifyAudioStatus(VAHelper.VABundle bundle, int state) {
        if (bundle == this.mAudioBundle) {
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            boolean isPressed = preferences.getBoolean("audio_state_pressed" + getVideoPUID(), false);
            boolean flag = isPressed && state != 0;
            if (!flag) {
                return false;
            }
        }
        return true;
    }

    /**
     * Once video shows, the error text is hidden and the video bundle also becomes the audio
     * bundle, so the stored audio choice can be re-applied to it.
     */
    @Override protected void onVideoDisplayed() {
        super.onVideoDisplayed();
        TextView errorView = findViewById(R.id.error_description);
        errorView.setVisibility(View.GONE);
        mAudioBundle = mBundle;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // Type 2 turns audio on and type 0 turns it off, the same values
        // onEnableOrDisablePlayAudio uses; if the call throws, the catch retries it on mBundle.
        if (preferences.getBoolean("audio_state_pressed" + getVideoPUID(), false)) {
            int type = 2;
            try {
                VAHelper.enableAudio(mAudioBundle, type);
            }catch (Exception e) {
                VAHelper.enableAudio(mBundle, type);
            }
            // The pressed state marks audio as on, and an empty state array marks it off; both the
            // portrait and the landscape buttons are set so they agree.
            mHelper.mPlayAudio.setImageState(new int[]{android.R.attr.state_pressed}, true);
            mPlayAudioLand.setImageState(new int[]{android.R.attr.state_pressed}, true);
        }else {
            int type = 0;
            try {
                VAHelper.enableAudio(mAudioBundle, type);
            }catch (Exception e) {
                VAHelper.enableAudio(mBundle, type);
            }
            mHelper.mPlayAudio.setImageState(new int[]{}, true);
            mPlayAudioLand.setImageState(new int[]{}, true);
        }
        // The thumbnail is saved again each time video is displayed, replacing the previous file
        // for this camera.
        saveThumbPic();
    }

    /**
     * After 500 ms on the root view's queue, grabs the current frame from the render view at half
     * the video size and writes it as a JPEG at quality 20. The path is then stored in the default
     * preferences. Example: puid "P1" and index 0 give the file
     * ".../THUMB_SNAPSHOT/P1_camera0.jpg" and the key "P1_camera0"; a 1920x1080 stream gives a
     * 960x540 bitmap.
     */
    private void saveThumbPic() {
        rootView.postDelayed(()-> {
            Bitmap surfTexBmp;
            String thumbPicPath = mThumbSnapShotDirectoryPath + "/" + mResInfo.getPuid() +
                    "_camera" + mResInfo.getIdx() + ".jpg";
            final File mImageFile = new File(thumbPicPath);
            try {
                // The render view must be a TSTextureView for getBitmap to read pixels out of it.
                TSTextureView textureView = (TSTextureView)mHelper.mRenderView;
                // 可能存在内存溢出异常的情况
                surfTexBmp = Bitmap.createBitmap(textureView.getVideoWidth()/2, textureView.getVideoHeight()/2, Bitmap.Config.ARGB_8888);
                textureView.getBitmap(surfTexBmp);

                if (TextUtils.isEmpty(thumbPicPath)) {
                    Timber.e("File Path is Empty!");
                    return;
                }
                try {
                    FileOutputStream output = new FileOutputStream(mImageFile);
                    // Quality 20 keeps the thumbnail files small; the write fills the whole
                    // bitmap's pixels, at reduced quality.
                    surfTexBmp.compress(Bitmap.CompressFormat.JPEG, 20, output);
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs whether the write worked or not, since the IOException is caught inside,
                // and it frees the pixel memory at once.
                surfTexBmp.recycle();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Timber.e(e);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Timber.e(e);
            }
            // Stored after the try block, so the path is recorded even after a caught
            // OutOfMemoryError or IllegalStateException.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(mResInfo.getPuid() + "_camera" + mResInfo.getIdx(), thumbPicPath).apply();
            // the camera list redraws its thumbnails when this screen returns RESULT_OK
            setResult(RESULT_OK);
        }, 500);
    }

    /**
     * Re-applies the stored audio state, in the same way as onVideoDisplayed, once composite audio
     * is ready; it switches mBundle, not the bundle passed in.
     */
    @Override protected void onCompositeAudioInited(VAHelper.VABundle bundle) {
        super.onCompositeAudioInited(bundle);
        mAudioBundle = mBundle;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences.getBoolean("audio_state_pressed" + getVideoPUID(), false)) {
            int type = 2;
            try {
                VAHelper.enableAudio(mAudioBundle, type);
            }catch (Exception e) {
                VAHelper.enableAudio(mBundle, type);
            }
            mHelper.mPlayAudio.setImageState(new int[]{android.R.attr.state_pressed}, true);
            mPlayAudioLand.setImageState(new int[]{android.R.attr.state_pressed}, true);
        }else {
            int type = 0;
            try {
                VAHelper.enableAudio(mAudioBundle, type);
            }catch (Exception e) {
                VAHelper.enableAudio(mBundle, type);
            }
            mHelper.mPlayAudio.setImageState(new int[]{}, true);
            mPlayAudioLand.setImageState(new int[]{}, true);
        }

    }

    /**
     * INVISIBLE keeps the pan-tilt overlay's space in the layout, while configLandTalk uses GONE
     * and frees it.
     */
    private void configLandPtz(boolean visible) {
        if(ptzLandLayout != null) {
            if(visible) {
                ptzLandLayout.setVisibility(View.VISIBLE);
            }else {
                ptzLandLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void configLandTalk(boolean visible) {
        if(talkLandLayout != null){
            if(visible) {
                talkLandLayout.setVisibility(View.VISIBLE);
            }else {
                talkLandLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In landscape each call toggles both overlays off or onto the screen; in portrait nothing
     * changes. The result is true in both cases.
     */
    @Override protected boolean doHandleOnLand() {
        if(fullscreenRend) {
            hideToBottomView(ptzLandLayout);
            hideToBottomView(talkLandLayout);
        }
        return true;
    }

    @Override public void receiverEvent() {
    }

    /**
     * Before API 14 this just toggles GONE and VISIBLE. Later versions slide the view down by its
     * height plus bottom margin and hide the video bar, or slide it back to 0 and show the bar.
     * Example: a height of 120 px and a margin of 16 px give a translation of 136 px.
     */
    private void hideToBottomView(View bottomView) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if(bottomView.getVisibility() == View.GONE) {
                bottomView.setVisibility(View.VISIBLE);
            }else {
                bottomView.setVisibility(View.GONE);
            }
        } else {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bottomView.getLayoutParams();
            // A running slide is cancelled first, so the translation check below sees where the
            // last animation was aimed rather than a point midway.
            bottomView.animate().cancel();
            if (bottomView.getTranslationY() == 0) {
                bottomView.animate().translationY(bottomView.getHeight() + lp.bottomMargin);
                mHelper.mLiveVideoBar.setVisibility(View.GONE);
            } else {
                bottomView.animate().translationY(0);
                mHelper.mLiveVideoBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void configurationChangedToView(Configuration newConfig) {
        super.configurationChangedToView(newConfig);
        // Every layout choice below follows from this one flag: landscape renders full screen,
        // portrait shows the toolbar, the bar and the pager.
        fullscreenRend = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        Log.i("LiveVideoActivity", "fullscreenRend--------->" + fullscreenRend);
        mHelper.mToolbar.setVisibility(fullscreenRend ? View.GONE : View.VISIBLE);
        configLandPtz(fullscreenRend);
        configLandTalk(fullscreenRend);
        // This local view shadows the rootView field; both come from the same view id.
        ViewGroup rootView = (ViewGroup)findViewById(R.id.live_video_root);
        if (fullscreenRend) {
            // Checking the parent keeps removeView from running when the bar is already detached.
            if (mHelper.mLiveVideoBar.getParent() != null) {
                mBottomPaneViewPager.setVisibility(View.INVISIBLE);
                rootView.removeView(mHelper.mLiveVideoBar);
            }
            mBottomPaneViewPager.setVisibility(View.INVISIBLE);
                if (mHelper.mPlayAudio != null) mHelper.mPlayAudio.setVisibility(View.INVISIBLE);
                if (mHelper.mTakePicture != null) mHelper.mTakePicture.setVisibility(View.INVISIBLE);
                if (mHelper.mRecord != null) mHelper.mRecord.setVisibility(View.INVISIBLE);
                if(mResName != null) {
                    mResName.setVisibility(View.VISIBLE);
                }
                findViewById(R.id.float_fragment_holder).setVisibility(View.GONE);
        } else {
            findViewById(R.id.float_fragment_holder).setVisibility(View.VISIBLE);
            // a tap in landscape may have hidden the bar
            mHelper.mLiveVideoBar.setVisibility(View.VISIBLE);
            // Re-adding only when the bar has no parent avoids the IllegalStateException that
            // addView throws for a child that already has a parent; the bar gets full width and
            // the fixed bar height.
            if (mHelper.mLiveVideoBar.getParent() == null) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.live_video_bar_height));
                mHelper.mLiveVideoBar.setLayoutParams(lp);
                rootView.addView(mHelper.mLiveVideoBar);
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // The bottom container is stretched to fill the rest of the root layout below the
                // re-added bar.
                mHelper.mBottomOperationContainer.setLayoutParams(containerParams);
                mBottomPaneViewPager.setVisibility(View.VISIBLE);
            }
            mBottomPaneViewPager.setVisibility(View.VISIBLE);
                if (mHelper.mPlayAudio != null) mHelper.mPlayAudio.setVisibility(View.VISIBLE);
                if (mHelper.mTakePicture != null) mHelper.mTakePicture.setVisibility(View.VISIBLE);
                if (mHelper.mRecord != null) mHelper.mRecord.setVisibility(View.VISIBLE);
                if(mResName != null) {
                    mResName.setVisibility(View.GONE);
                }
        }
        View actionContainer = mHelper.mLiveVideoBar.findViewById(R.id.live_video_bar_action_container);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionContainer.getLayoutParams();
        // The action container's left margin is 0 in both orientations.
        if (fullscreenRend) {
            params.leftMargin = 0;
        } else {
            params.leftMargin = 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_live_video, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_full_screen) {
            // The direction is read from the current configuration, so each tap flips between
            // portrait and landscape.
            boolean isFullScreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if(isFullScreen) {
                Log.i("LiveVideoActivity", "------------------->SCREEN_ORIENTATION_PORTRAIT");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else {
                Log.i("LiveVideoActivity", "------------------->SCREEN_ORIENTATION_LANDSCAPE");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            return true;
        }else if(id == R.id.action_camera_select) {
            // Dialog items follow the list order, so the chosen index points straight back into
            // cameraList.
            CharSequence[] items = new CharSequence[cameraList.size()];
            for(int i = 0; i < cameraList.size(); i++) {
                items[i] = cameraList.get(i).getName();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(items, (dialog, which) -> {
                // Cast to PeerUnit for getPuid and getResIdx; picking the camera already on screen
                // changes nothing.
                PeerUnit tmpInputVideo = (PeerUnit) cameraList.get(which);
                if (mInputVideo.equals(tmpInputVideo)) {
                    return;
                }
                mInputVideo = tmpInputVideo;
                setTitle(mInputVideo.getName());
                mResName.setText(mInputVideo.getName());
                // The type of the current mResInfo is kept, and the old stream is stopped before
                // the new one starts; the PTZ panes steer the new camera.
                mResInfo = new MCHelper.ResInfo(tmpInputVideo.getPuid(), mResInfo.getType(), tmpInputVideo.getResIdx());
                ptzCtrlLandFragment.setChannel(mMC, mResInfo, this);
                if (ptzCtrlPortFragment != null) {
                    ptzCtrlPortFragment.setChannel(mMC, mResInfo, this);
                }
                doStopVideo();
                doStartVideo();
            });
            // Unlike the full-screen branch, this one goes on to super.onOptionsItemSelected after
            // the dialog is shown.
            builder.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills stream parameters for a new bundle. A device connection without a platform gets the
     * fixed address and port; a platform connection gets only the address, and only when the
     * default server asks for it. Any exception, such as a stream type that does not parse as an
     * integer, is printed and skips the rest, including setBundleParams. It returns 0 in every
     * case.
     */
    @Override protected int onBundleCreated(VAHelper.VABundle bundle, StreamParam streamParam) {
        super.onBundleCreated(bundle, streamParam);
        MCUApp.ServerParam serverParam = MCUApp.getDefaultServer(this);

        try {
            if (!mMC.isPlatform()) {
                streamParam.setString("fixed-address", MCUApp.sFixAddress);
                streamParam.setInteger("fixed-port", MCUApp.sFixPort);
            } else if (serverParam.mFixAddr) {
                streamParam.setString("fixed-address", MCUApp.sFixAddress);
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Hardware decoding is allowed unless the settings switch is on; a missing preference
            // counts as false.
            boolean forbidHwOnVideo = preferences.getBoolean(getString(R.string.key_forbid_hw_decode), false);
            streamParam.setBoolean("forbid-hw-on-video", forbidHwOnVideo);
            // The stream type chosen in the video settings: 0 live, 1 transcoded.
            streamParam.setInteger("stream-type", Integer.parseInt(preferences.getString(getString(R.string.key_stream_type), "0")));
            // The delay set in the video settings, in ms; the stream takes µs.
            int delay = new SharePreHelper(this).getInt(VideoSettingActivity.KEY_VIDEO_DELAY, -1);
            // The default of -1 and any negative value leave the stream's own delay. Example: 300
            // ms becomes 300000.
            if (delay >= 0) {
                streamParam.setInteger("video-delay", delay * 1000);
            }
            VAHelper.setBundleParams(bundle, streamParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Two pager pages: talk at 0 and pan-tilt at 1. The title strip's children stand for the
     * previous, current and next titles. Tapping the current title does nothing, and the side
     * titles move one page, bounded at both ends. Example: on page 0, tapping the next title moves
     * to page 1; tapping it again on page 1 does nothing.
     */
    @Override protected void onInitBottomContainer() {
        final String[] titles = new String[] {
                getString(R.string.talk),
                getString(R.string.PTZ)
        };
        mBottomPaneViewPager = findViewById(R.id.live_video_bottom_panel_pager);
        PagerTitleStrip strip = mBottomPaneViewPager.findViewById(R.id.pager_title_strip);
        strip.setNonPrimaryAlpha(0.4f);
        View.OnClickListener gotoClick = v -> {
            int titleIndex = strip.indexOfChild(v);
            if (titleIndex == 1) {
                return;
            }

            final int newIndex;
            if (titleIndex == 0) {
                if (mBottomPaneViewPager.getCurrentItem() == 0) {
                    return;
                }
                newIndex = mBottomPaneViewPager.getCurrentItem() - 1;
            }else {
                if (mBottomPaneViewPager.getCurrentItem() == mBottomPaneViewPager.getAdapter().getCount() - 1) {
                    return;
                }
                newIndex = mBottomPaneViewPager.getCurrentItem() + 1;
            }
            mBottomPaneViewPager.setCurrentItem(newIndex, true);
        };
        for (int i = 0; i < strip.getChildCount(); ++i) {
            View nextChild = strip.getChildAt(i);
            nextChild.setOnClickListener(gotoClick);
            // Converts 5 dp to pixels, rounded: at density 2.0, 5*2+0.5 gives 10 px.
            int padding = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
            nextChild.setPadding(padding, padding, padding, 0);
        }
        // With two pages and a limit of 2, both pages stay built, so instantiateItem runs once per
        // page and the helper's talk views stay valid.
        mBottomPaneViewPager.setOffscreenPageLimit(2);
        mBottomPaneViewPager.setAdapter(new PagerAdapter() {
            @Override public int getCount() {
                return titles.length;
            }

            @Override public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override public Object instantiateItem(ViewGroup container, int position) {
                if (position == 0) {
                    // The talk panel and its button are handed to the helper, which wires
                    // press-to-talk on them just as it does on the landscape talk button.
                    mHelper.mPressTalkPanel = getLayoutInflater().inflate(R.layout.live_video_pager_item_talk, container, false);
                    container.addView(mHelper.mPressTalkPanel);
                    mHelper.mPressTalk = (ImageButton) mHelper.mPressTalkPanel.findViewById(R.id.live_video_btn_press_talk);
                    mHelper.initPressTalk(mHelper.mPressTalk);
                    onPagerItemTalk();
                    return mHelper.mPressTalkPanel;
                }
                View ptzPanel = getLayoutInflater().inflate(R.layout.live_video_bottom_item_ptz, container, false);
                container.addView(ptzPanel);
                // The portrait pan-tilt fragment is looked up only after its panel is added, which
                // is why ptzCtrlPortFragment is null until this page is built and the camera
                // switch checks for it.
                ptzCtrlPortFragment = (PTZCtrlPortFragment) getSupportFragmentManager().findFragmentById(R.id.ptz_fragment);
                ptzCtrlPortFragment.setChannel(mMC, mResInfo, MCULiveVideoActivity.this);
                onPagerItemPTZ();
                return ptzPanel;
            }
        });
        // Touches on the pager also go to the helper's gesture detector, and its result decides
        // whether the touch is consumed.
        mBottomPaneViewPager.setOnTouchListener((v, event) -> mHelper.mGD.onTouchEvent(event));

        mBottomPaneViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires on every scroll callback while page 1 is the left-hand page;
                // helperGuesturePtzHint itself keeps this to a single visible popup.
                if (position == 1) {
                    helperGuesturePtzHint();
                }
            }

            @Override public void onPageSelected(int position) {

            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Each landscape button's id is matched in turn. The record flag is flipped before
     * onRecordOrStop runs.
     */
    @Override public void onClick(View v) {
        if (v.getId() == mTakePictureLand.getId()) {
            doTakeSnapshot();
        }
        if (v.getId() == mRecordLand.getId()) {
            isRecording = !isRecording;
            onRecordOrStop(v);
        }
        if (v.getId() == mPlayAudioLand.getId()) {
            onEnableOrDisablePlayAudio(v);
        }
    }

    /**
     * Flips audio from its current state and stores the new choice with commit, which writes it at
     * once. When there is no audio bundle yet, nothing changes, neither the stored flag nor the
     * icons.
     */
    @Override public void onEnableOrDisablePlayAudio(View view) {
        boolean isPlaying = isAudioEnabled();
        if (isPlaying) { //播放着
            if (mAudioBundle != null) {
                SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                preferences.edit().putBoolean("audio_state_pressed" + getVideoPUID(), false).commit();
                VAHelper.enableAudio(mAudioBundle, 0);
                mPlayAudioLand.setImageState(new int[]{}, true);
                mHelper.mPlayAudio.setImageState(new int[]{}, true);
            }
        }else {
            if (mAudioBundle != null) {
                SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                preferences.edit().putBoolean("audio_state_pressed" + getVideoPUID(), true).commit();
                VAHelper.enableAudio(mAudioBundle, 2);
                mPlayAudioLand.setImageState(new int[]{android.R.attr.state_pressed}, true);
                mHelper.mPlayAudio.setImageState(new int[]{android.R.attr.state_pressed}, true);
            }
        }
    }

    public void helperGuesturePtzHint() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The hint shows while the flag is true, which is the default, and only one at a time. Its
        // button stores false, so it never shows again.
        boolean isActive = preferences.getBoolean(KEY_PTZ_TIP_GESTURE_HINT, true);
        // A new popup is built only when none is showing, so repeated scroll callbacks do not
        // stack hints.
        if (isActive && (mVideoPinchPopup == null || !mVideoPinchPopup.isShowing())) {
            View root = getLayoutInflater().inflate(R.layout.ptz_pinch_hinter, null);
            View barView = mHelper.mBottomOperationContainer;
            // Sized to the bottom container and shown with a y-offset of minus its height, so it
            // sits exactly over the container. Example: a 300 px container gives an offset of
            // -300.
            mVideoPinchPopup = new PopupWindow(root, barView.getWidth(), barView.getHeight());
            mVideoPinchPopup.setAnimationStyle(R.style.popUpAnimation);
            mVideoPinchPopup.setFocusable(true);
            mVideoPinchPopup.showAsDropDown(mHelper.mBottomOperationContainer, 0, -barView.getHeight());
            root.findViewById(R.id.button).setOnClickListener(v -> {
                preferences.edit().putBoolean(KEY_PTZ_TIP_GESTURE_HINT, false).apply();
                if (mVideoPinchPopup != null) {
                    mVideoPinchPopup.dismiss();
                    mVideoPinchPopup = null;
                }
            });
        }
    }

    /**
     * Re-applies the stored audio state when the base class stops a call; unlike the other paths,
     * the fallback in the off branch skips a null mBundle.
     */
    @Override protected void onStopCall() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences.getBoolean("audio_state_pressed" + getVideoPUID(), false)) {
            int type = 2;
            try {
                VAHelper.enableAudio(mAudioBundle, type);
            }catch (Exception e) {
                VAHelper.enableAudio(mBundle, type);
            }
            mHelper.mPlayAudio.setImageState(new int[]{android.R.attr.state_pressed}, true);
            mPlayAudioLand.setImageState(new int[]{android.R.attr.state_pressed}, true);
        }else {
            int type = 0;
            try {
                VAHelper.enableAudio(mAudioBundle, type);
            }catch (Exception e) {
                if(mBundle != null){
                    VAHelper.enableAudio(mBundle, type);
                }
            }

            mHelper.mPlayAudio.setImageState(new int[]{}, true);
            mPlayAudioLand.setImageState(new int[]{}, true);
        }
    }

    /**
     * Gives the device id used in the audio-state key: the current camera's puid, or the
     * resource's puid when there is no camera.
     */
    private String getVideoPUID() {
        if (mInputVideo != null) {
            return mInputVideo.getPuid();
        }
        return mResInfo.getPuid();
    }

    @Override protected boolean isCameraSupportEmptyPackage() {
        return true;
    }

    @Override public boolean handleErrorCode(int error) {
        return false;
    }


    /**
     * When the extras carry a puid and an address, logs in on an io thread using those extras. On
     * success it stores the client both globally and here, then starts video on the main thread; a
     * login error shows a toast and finishes the activity. It returns false so the base class does
     * not start playing at once; without those extras the base class decides.
     */
    @Override protected boolean startVideoRightNow() {
        if (!TextUtils.equals("melraro", "neutral"))
            return super.startVideoRightNow();

        Intent intent = getIntent();
        if (intent == null || intent.getExtras() == null) {
            return super.startVideoRightNow();
        }
        Bundle bundle = intent.getExtras();
        String puid = bundle.getString("puid");
        String address = bundle.getString("address");
        if (TextUtils.isEmpty(puid)
            || TextUtils.isEmpty(address)) {
            return super.startVideoRightNow();
        }
        Disposable disposable = LoginActivity.getLoginedMC(this, bundle)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(mc -> {
                MCUApp.sMc = mc;
                mMC = MCUApp.sMc;
                MCULiveVideoActivity.this.doStartVideo();
            }, err -> {
                err.printStackTrace();
                Toast.makeText(this, "登录出错:" + err.toString(), Toast.LENGTH_SHORT).show();
                finish();
            });
        // The subscription is disposed on ON_DESTROY, so a login that finishes late does not start
        // video in an activity that has been destroyed.
        getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
            public void destroy() {
                disposable.dispose();
            }
        });

        return false;
    }
}
