/*
 * Plays one media file, named by the Uri in the arguments, full screen with ExoPlayer's renderer
 * API, drawing video onto a TextureView inside an aspect-ratio frame. The player is created in
 * onCreate but prepared only when the texture first becomes available, because the video renderer
 * needs a surface. Later textures are just reattached, and a destroyed texture is detached
 * synchronously. onStop saves and clears play-when-ready and onStart restores it, so playback
 * pauses while hidden. A touch toggles a MediaController bound to the player, and onDestroy
 * releases the player.
 */
package com.melraro.android.mcu.fragment;

import android.arch.lifecycle.Lifecycle;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.DecoderInfo;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.ext.OkHttpDataSource;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.PlayerControl;
import com.melraro.android.mcu.R;

import java.util.List;

import okhttp3.OkHttpClient;

public class ShortVideoFragment extends Fragment implements TextureView.SurfaceTextureListener, ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener {

    public static final String ANIM_TRANSITION_SCENE = "anim_transition_scene";

    public static final String EXTRA_URI = "extra_uri";
    public static final String EXTRA_START_BOUND = "extra-start-bound";
    private static final String EXTRA_VIDEO_WIDTH = "extra-width";
    private static final String EXTRA_VIDEO_HEIGHT = "extra-height";
    /**
     * 64 KiB per allocation; with 256 segments the source may buffer up to 16 MiB (256 × 65536 =
     * 16,777,216 bytes).
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1000;

    private int mWidth;
    private int mHeight;
    private ExoPlayer mPlayer;
    private TextureView mRender;
    private Uri mUri;
    private AspectRatioFrameLayout mContainer;
    private MediaController mController;
    private FragmentManager.OnBackStackChangedListener mListener;
    /**
     * Set once the player is prepared; while null, no surface messages are sent and a new texture
     * triggers full setup.
     */
    private MediaCodecVideoTrackRenderer mVideoRenderer;
    /**
     * Play-when-ready saved in onStop for onStart; false until the first stop.
     */
    private boolean mPlayWhenReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys read as 0; a height of 0 later skips the initial aspect ratio.
        mWidth = getArguments().getInt("width");
        mHeight = getArguments().getInt("height");
        // Two renderers, matching the video and audio renderers passed to prepare.
        mPlayer = ExoPlayer.Factory.newInstance(2);
        mPlayer.addListener(this);

        // Must be present: onCreateView and the surface callback read its path and scheme.
        mUri = getArguments().getParcelable(EXTRA_URI);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout rootView = new FrameLayout(container.getContext());
        // Paints the parent container black behind the frame.
        container.setBackgroundColor(getResources().getColor(R.color.black));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER;
        rootView.setLayoutParams(layoutParams);

        inflater.inflate(R.layout.short_video_container, rootView, true);
        ImageView musicVideoSignBtn = (ImageView) rootView.findViewById(R.id.audio_sign);
        // The check is case-sensitive on the path: "clip.m4a" or "CLIP.MP4" show the audio sign,
        // "clip.mp4" hides it.
        if (!mUri.getPath().endsWith(".mp4")) {
            musicVideoSignBtn.setVisibility(View.VISIBLE);
        } else {
            musicVideoSignBtn.setVisibility(View.GONE);
        }

        mContainer = (AspectRatioFrameLayout) rootView.findViewById(
                R.id.short_video_container);
        if (mHeight != 0) {
            // Example: width 1280 and height 720 give about 1.78, kept until onVideoSizeChanged
            // supplies the decoded size.
            mContainer.setAspectRatio(mWidth * 1.0f / mHeight);
        }

        mRender = (TextureView) mContainer.
                findViewById(R.id.short_video_render);
        mRender.setSurfaceTextureListener(this);

        // A shared-element transition name, so a transition can animate from the source view into
        // the video surface.
        ViewCompat.setTransitionName(mRender, ANIM_TRANSITION_SCENE);

        rootView.setClickable(true);
        rootView.setBackgroundResource(R.drawable.image_gallery_background);

        final MediaController controller = new MediaController(getContext());
        controller.setAnchorView(rootView);
        // PlayerControl adapts the ExoPlayer to the MediaController's play, pause and seek calls.
        controller.setMediaPlayer(new PlayerControl(mPlayer));
        controller.setEnabled(true);

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press toggles the controls and the release is reported as a click;
                // returning true takes every touch event, so nothing below the root gets them.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleControlsVisibility();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back, Escape and Menu are left unhandled so the activity still sees them; other
                // keys, such as media keys, go to the controller.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_MENU) {
                    return false;
                }
                return controller.dispatchKeyEvent(event);
            }
        });
        mController = controller;
        return rootView;
    }

    private void toggleControlsVisibility() {
        if (mController.isShowing()) {
            mController.hide();
        } else {
            mController.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0) {
                    int result = grantResults[0];

                }
            }
            break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Volume keys adjust the voice-call stream, the same stream the audio renderer plays on.
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Plays on if it played when the screen was left; on the first start it does not play yet.
        mPlayer.setPlayWhenReady(mPlayWhenReady);
    }

    @Override
    public void onStop() {
        // Paused while the screen is away, so its sound stops too.
        mPlayWhenReady = mPlayer.getPlayWhenReady();
        mPlayer.setPlayWhenReady(false);
        super.onStop();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A texture that comes back goes to the prepared player, which plays on from where it was.
        if (mVideoRenderer != null) {
            // The new Surface wraps the texture for the renderer; the message is sent without
            // waiting for it to be applied.
            mPlayer.sendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, new Surface(surface));
            return;
        }
        DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        Handler handler = new Handler();
        final DataSource dataSource;
        // Non-file Uris with an empty path are read over OkHttp; all others, including file Uris
        // and http Uris that have a path, use DefaultUriDataSource.
        if (!mUri.getScheme().equals("file") && mUri.getPath().isEmpty()) {
            OkHttpClient.Builder builder = new OkHttpClient
                    .Builder();
            dataSource = new OkHttpDataSource(builder.build(), "exoplayer", DefaultHttpDataSource.REJECT_PAYWALL_TYPES);
        } else {
            dataSource = new DefaultUriDataSource(getContext(), "Player");
        }

        ExtractorSampleSource sampleSource = new ExtractorSampleSource(mUri,
                dataSource,
                allocator,
                BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE,
                handler, null, 0);

        // Scales to fit, allows up to 5000 ms to join a running playback, and reports dropped
        // frames to this fragment once 50 have piled up.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
                getContext(),
                sampleSource,
                MediaCodecSelector.DEFAULT,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                5000L,
                handler, this, 50);
        MediaCodecAudioTrackRenderer audioTrackRenderer
                = new MediaCodecAudioTrackRenderer(sampleSource, new MediaCodecSelector() {
            @Override
            public DecoderInfo getDecoderInfo(String mimeType, boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException {
                List<DecoderInfo> decoderInfos = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder);
                // Picks the first audio decoder not named OMX.MTK.AUDIO.DECODER.RAW; if that is
                // the only one listed it is still used, and an empty list gives null.
                for (DecoderInfo d : decoderInfos) {
                    if (d.name.equals("OMX.MTK.AUDIO.DECODER.RAW")) {
                        continue;
                    }
                    return d;
                }
                return decoderInfos.isEmpty() ? null : decoderInfos.get(0);
            }

            @Override
            public DecoderInfo getPassthroughDecoderInfo() throws MediaCodecUtil.DecoderQueryException {
                return MediaCodecUtil.getPassthroughDecoderInfo();
            }
        }, null, true,
                handler,
                null,
                AudioCapabilities.getCapabilities(getContext()), AudioManager.STREAM_VOICE_CALL);

        // Both renderers read from the same ExtractorSampleSource, which parses the file once for
        // both tracks.
        mPlayer.prepare(videoRenderer, audioTrackRenderer);
        mVideoRenderer = videoRenderer;
        // The surface is sent after prepare, as a message the player applies on its playback
        // thread.
        mPlayer.sendMessage(videoRenderer,
                MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                new Surface(surface));
        // Starts playback as soon as enough is buffered, and keeps the display from sleeping while
        // the video shows.
        mPlayer.setPlayWhenReady(true);
        mRender.setKeepScreenOn(true);

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player lets go of the surface before the texture is released.
        if (mVideoRenderer != null) {
            // blockingSendMessage waits until the renderer has dropped the surface; returning true
            // lets the TextureView release the SurfaceTexture.
            mPlayer.blockingSendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onPlayWhenReadyCommitted() {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == ExoPlayer.STATE_ENDED) {
            // At the end the position goes back to 0 while play-when-ready stays as it was.
            mPlayer.seekTo(0);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Lifecycle.State state = getLifecycle().getCurrentState();
        // The error toast appears only while the fragment is resumed; errors in other states show
        // nothing.
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            Toast.makeText(getContext(),
                    getString(R.string.video_play_error) + error.getLocalizedMessage(),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        // The pixel aspect ratio corrects for non-square pixels: 720×576 with 1.0667 gives about
        // 1.33; a height of 0 falls back to 1.
        mContainer.setAspectRatio(
                height == 0 ? 1
                        : (width * pixelWidthHeightRatio)
                        / height);

    }

    @Override
    public void onDrawnToSurface(Surface surface) {

    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {

    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {

    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {

    }

    @Override
    public void onDecoderInitialized(String decoderName,
                                     long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onDestroy() {
        if (mPlayer != null) {
            // After release the listener is removed and the field cleared; onStart, onStop and the
            // surface callbacks use mPlayer without a null check, so they must not run after this
            // point.
            mPlayer.release();
            mPlayer.removeListener(this);
            mPlayer = null;
        }
        getFragmentManager().removeOnBackStackChangedListener(mListener);
        super.onDestroy();
    }


}
