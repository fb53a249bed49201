/*
 * Plays one video stream through VAHelper on a dedicated render thread, either live from the
 * source given by puid and idx or from a StoredFileInfo recording, drawing into a SurfaceView, a
 * TextureView or no view at all. The player is its own LifecycleOwner: a usable surface moves its
 * registry to STARTED, which runs doPlay and starts the thread, and a destroyed surface sends
 * ON_STOP, which runs doStopPlay and joins the thread. The thread opens a VABundle, pumps
 * VAHelper.nextStep until a stop, an error or the end of a replay, and then reopens the bundle
 * after a delay, reporting outcomes to an optional ResultReceiver. mBundle is shared between that
 * thread and the pause, resume, record, snapshot and audio methods, and each of them touches it
 * under the player's monitor. Instances come from TSPlayerBuilder, and start must be called,
 * because only start registers the observers that launch playback.
 */
package com.melraro.va.app;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.va.StreamParam;
import com.melraro.va.TSDataCallback;
import com.melraro.va.VAHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import timber.log.Timber;

public class TSPlayer implements LifecycleOwner {
    /**
     * Source of default tags: each player built without a tag takes the current value and
     * increments it, so the first untagged player is "0" and the next is "1".
     */
    private static int sTags = 0;

    private final String tag;

    /**
     * Open stream handle, non-null only while the render thread has a stream open; it is written
     * and cleared under the player's monitor.
     */
    private VAHelper.VABundle mBundle;
    private Thread mPlayingThread;

    final LifecycleRegistry registry = new LifecycleRegistry(this);
    /**
     * Loop condition for both render-thread loops; doPlay sets it and stop and doStopPlay clear
     * it.
     */
    private boolean mPlaying;
    /**
     * Remembered so that each newly opened bundle starts paused or running to match the last pause
     * or resume call, even if that call came while no bundle existed.
     */
    private boolean mPaused;

    final WeakReference<SurfaceView> surfaceViewRef;
    final WeakReference<TextureView> textureViewRef;
    final String puid;
    final int idx;
    final TSChannel channel;
    final StoredFileInfo storeFile;
    final boolean softwareCodec;
    final Lifecycle lc;
    final boolean pushBlackBuffersOnStop;
    final boolean transportModeUDP;
    private final boolean transportStream;
    private int streamId;

    private final ResultReceiver mVideoResultReceiver;
    private final Context context;
    private final String privatePassword;
    private final boolean pullMode;
    private final boolean audioEnabled;
    private final String codecName;
    private VAHelper.ProxyConfig proxyConfig;
    private VAHelper.OnProgressChangedListener mOnProgressChangedListener;
    /**
     * The builder always overwrites this, and the builder's own default is 0, so 100 applies only
     * in theory.
     */
    private int delayMillis = 100;

    /**
     * Created lazily by the first snapshot and reused for later ones; doStopPlay disconnects it
     * and drops it.
     */
    private MediaScannerConnection mScanner;
    private final SetStreamInfoCallback callback;
    private final long waitingMillisWhenCameraOffline;
    private final boolean useAudioFocus;
    private float mSpeed;

    private SurfaceHolderCallbackWrapper surfaceHolderCallbackWrapper;
    private TextureViewCallbackWrapper textureCallbackWrapper;

    /**
     * Ensures the two lifecycle observers are added only once, however many times start is called.
     */
    private boolean registerLifecycle;

    /**
     * SurfaceHolder, SurfaceTexture or null, whichever the current surface provides; it is passed
     * to VAHelper.start on each (re)connect and cleared when the surface goes away.
     */
    private Object render;
    private TSDataCallback mTSDataCallback;

    /**
     * Copies the builder's settings, moves the registry to CREATED, and moves it on to STARTED at
     * once if the chosen view already has a surface or if no view was given. Playback still waits
     * for start, which adds the observers.
     */
    TSPlayer(TSPlayerBuilder builder) {
        this.surfaceViewRef = builder.surfaceViewRef;
        this.textureViewRef = builder.textureViewRef;
        this.puid = builder.puid;
        this.idx = builder.idx;
        this.channel = builder.channel;
        this.storeFile = builder.sfi;
        this.softwareCodec = builder.softwareCodec;
        this.lc = builder.lc;
        this.pushBlackBuffersOnStop = builder.pushBlackBuffersOnStop;
        this.transportModeUDP = builder.transportModeUDP;
        this.transportStream = builder.transportStream;
        this.streamId = builder.stream;
        this.mVideoResultReceiver = builder.mVideoResultReceiver;
        this.context = builder.context;
        this.privatePassword = builder.privatePassword;
        this.pullMode = builder.pullMode;
        this.audioEnabled = builder.audioEnable;
        this.codecName = builder.codecName;
        this.proxyConfig = builder.proxyConfig;
        this.delayMillis = builder.delayMillis;
        this.mOnProgressChangedListener = builder.mOnProgressChangedListener;
        // CREATED must come first so that a later ON_START, from here or from a surface callback,
        // moves the registry from CREATED to STARTED.
        this.registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        this.callback = builder.onSetStreamInfoCallback;
        this.waitingMillisWhenCameraOffline = builder.waitingMillisWhenCameraOffline;
        this.useAudioFocus = builder.useAudioFocus;
        this.mSpeed = builder.speed;
        this.tag = builder.tag != null ? builder.tag : String.valueOf(sTags++);
        this.mTSDataCallback = builder.mTSDataCallback;
        // A surface that already exists will not report creation again, so STARTED is entered here
        // directly; otherwise the callback added in start does it later. A SurfaceView takes
        // precedence when both views were set.
        if (surfaceViewRef != null) {
            SurfaceView surfaceView = surfaceViewRef.get();
            if (surfaceView.getHolder().getSurface().isValid()) {              //已经存在的Surface 直接触发ON_START
                Timber.i("%s SurfaceAvailable already, lifecycle goto Start", tag);
                registry.handleLifecycleEvent(Lifecycle.Event.ON_START);          //触发Start
                render = surfaceView.getHolder();
            } else {
                Timber.i("TSPlayer init with surfaceView. surface not ready");
            }
        } else if (textureViewRef != null) {
            TextureView textureView = textureViewRef.get();
            if (textureView.isAvailable()) {
                Timber.i("%s TextureAvailable already:%s, lifecycle goto Start", tag, textureView);
                registry.handleLifecycleEvent(Lifecycle.Event.ON_START);                  //触发Start
                render = textureView.getSurfaceTexture();
            } else {
                Timber.i("TSPlayer init with TextureView. surface not ready");
            }
        } else {
            // Without any view there is no surface to wait for, so the player is ready to start
            // immediately and renders to a null target.
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            render = null;
            Timber.i("TSPlayer init with null TextureView and null SurfaceView.");
        }
        // mBundle is still null here, so this only copies the requested speed into storeFile when
        // one is set.
        setSpeedInternal();
    }

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }

    /**
     * 开始播放
     */
    public void start() {
        // LifecycleRegistry replays missed events to a newly added observer, so if the registry is
        // already STARTED, adding the second observer calls doPlay at once. The stop observer is
        // added first, so it is in place before any playback begins.
        if (!registerLifecycle) {
            Timber.i("play[%s] register lifecycle", tag);
            //注册后续播放控制的回调
            //stop
            getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                void stop() {
                    doStopPlay();
                }
            });

            //start
            getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                void start() {
                    doPlay();
                }
            });
            registerLifecycle = true;
        }
        if (context == null) {
            throw new IllegalStateException("Call TSPlayerBuilder.setContext first!");
        }
        checkViews();
        // Later surface creation and destruction drive ON_START and ON_STOP through these
        // wrappers; the fields keep them so stop can unregister them and the wrappers can compare
        // themselves against the current one.
        if (surfaceViewRef != null && surfaceViewRef.get() != null) {
            SurfaceView surfaceView = surfaceViewRef.get();
            surfaceHolderCallbackWrapper = new SurfaceHolderCallbackWrapper();
            surfaceView.getHolder().addCallback(surfaceHolderCallbackWrapper);
        } else if (textureViewRef != null && textureViewRef.get() != null) {
            textureCallbackWrapper = new TextureViewCallbackWrapper();
            textureViewRef.get().setSurfaceTextureListener(textureCallbackWrapper);

        }
    }

    /**
     * Only logs the view setup and never throws. A player with no views is still valid and renders
     * to null.
     */
    private void checkViews() {
        boolean allNull = surfaceViewRef == null && textureViewRef == null;
        if (allNull) {
            Timber.e("textureViewRef or surfaceViewRef all null");
            return;
        }
        if (surfaceViewRef != null && surfaceViewRef.get() == null) {
            Timber.e("surfaceViewRef not null but surfaceView null");
        }

        if (textureViewRef != null && textureViewRef.get() == null) {
            Timber.e("textureViewRef not null but textureView null");
        }
    }

    /**
     * 恢复播放
     */

    public void resume() {
        // The flag is set outside the lock; the render thread reads it when it opens its next
        // bundle, so the call takes effect even when no stream is open yet.
        mPaused = false;
        synchronized (this) {
            if (mBundle != null) {
                VAHelper.resume(mBundle);
            }
        }
    }

    /**
     * 暂停播放
     */

    public void pause() {
        // Same pattern as resume: the flag persists for future bundles, and the current bundle, if
        // any, is paused now.
        mPaused = true;
        synchronized (this) {
            if (mBundle != null) {
                VAHelper.pause(mBundle);
            }
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        // Detaches the surface callbacks so that later surface events no longer restart playback,
        // then shuts the thread down synchronously.
        mPlaying = false;
        if (surfaceViewRef != null && surfaceViewRef.get() != null) {
            SurfaceView surfaceView = surfaceViewRef.get();
            if (surfaceHolderCallbackWrapper != null) {
                Timber.i("unregister SurfaceCallback");
                surfaceView.getHolder().removeCallback(surfaceHolderCallbackWrapper);
            } else {
                Timber.i("unregister SurfaceCallback,no-op.surfaceHolderCallbackWrapper is null");
            }
        } else if (textureViewRef != null && textureViewRef.get() != null) {
            TextureView textureView = textureViewRef.get();
            Timber.i("unregister TextureCallback");
            textureView.setSurfaceTextureListener(null);
        }

        surfaceHolderCallbackWrapper = null;
        textureCallbackWrapper = null;
        doStopPlay();
    }

    /**
     * Applies mSpeed to the open bundle, if there is one, and always records it on storeFile for
     * stored-file playback. It runs from the constructor and again after every bundle open, so
     * each reconnect keeps the speed; with the builder default, the speed is 1.
     */
    private void setSpeedInternal() {
        Timber.i("setSpeed to %.02f", mSpeed);
        synchronized (this) {
            if (mBundle != null) {
                Timber.i("speed apply to bundle. value = %.02f", mSpeed);
                VAHelper.setSpeed(mBundle, mSpeed);
            }
        }
        if (storeFile != null) {
            storeFile.mRequestPlaySpeed = mSpeed;
        }
    }


    /**
     * Called from stop and from the ON_STOP observer; it blocks the caller until the render thread
     * has exited.
     */
    private void doStopPlay() {
        mPlaying = false;
        // Clearing mPlaying ends both render loops, and the interrupt cuts short any sleep the
        // thread is in.
        if (mPlayingThread != null) {
            Timber.w("Player stop. destroy thread.");
            mPlayingThread.interrupt();
            boolean joined = false;
            // If the calling thread is itself interrupted while waiting, the join is retried, so
            // this method never returns while the render thread is still alive.
            while (!joined) {
                try {
                    mPlayingThread.join(); //wait to quit
                    joined = true;
                    Timber.i("player[%s] terminated.", mPlayingThread);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Timber.d("Play not stop. thread already destroyed.");
        }
        if (mScanner != null) {
            mScanner.disconnect();
            mScanner = null;
        }
        mPlayingThread = null;
    }

    /**
     * Runs on ON_START. It marks the player as playing and, if the registry is STARTED, launches
     * the render thread that owns mBundle until it quits.
     */
    private void doPlay() {
        mPlaying = true;

        // Only one render thread may exist at a time; doStopPlay nulls the field once the thread
        // has been joined.
        if (mPlayingThread != null) {
            throw new IllegalStateException("Thread already begin, call stop first!");
        }
        // Returns without a thread while the registry is below STARTED; the next ON_START calls
        // this again.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            Timber.w("Play in pending due to wrong state.");
            return;
        }
        Timber.w("Play start. create new thread.");

        mPlayingThread = new Thread("REND") {
            @Override
            public void run() {
                // Audio priority keeps decoding and playback from being starved by ordinary
                // threads.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

                try {
                    Timber.i("Player[" + tag + "] start.");
                    // Parameters are built once per thread and reused on every reconnect; only the
                    // fixed-token, fixed-address and fixed-port keys are rewritten by
                    // setStreamInfo on each attempt.
                    StreamParam streamParam = new StreamParam();
                    streamParam.setBoolean("push-blank-buffers-on-stop", pushBlackBuffersOnStop);
                    streamParam.setBoolean("forbid-hw-on-video", softwareCodec);
                    streamParam.setInteger("start-stream-transport-mode", transportModeUDP ? 1 : 0);
                    streamParam.setInteger("stream-type", transportStream ? 1 : 0);
                    streamParam.setInteger("stream-id", streamId);
                    streamParam.setParcelable("result-receiver", mVideoResultReceiver);
                    streamParam.setString("private-password", privatePassword);
                    streamParam.setBoolean("start-stream-pull-mode", pullMode);
                    streamParam.setString("key-codec-name", codecName);
                    streamParam.setParcelable("key-proxy", proxyConfig);
                    // Scaled by 1000, so setDelayMillis(100) sends 100000.
                    streamParam.setInteger("video-fixed-time", delayMillis * 1000);
                    // Audio on maps to 2 and off maps to 0.
                    streamParam.setInteger("audio-enable", audioEnabled ? 2 : 0);
                    streamParam.setBoolean("audioFocus-enable", useAudioFocus);

                    // Reconnect loop: each pass opens a bundle, pumps it until it fails, closes
                    // it, waits and tries again while the player is still playing.
                    do {
                        boolean sleepFor10Seconds = false;
                        try {
                            setStreamInfo(streamParam);
                            // The bundle is opened and configured under the monitor, so other
                            // methods see either no bundle or a fully set-up one.
                            synchronized (TSPlayer.this) {
                                if (storeFile != null) {
                                    // A stored file selects replay with progress reporting;
                                    // otherwise the live source named by puid and idx is opened.
                                    mBundle = VAHelper.start(context, render, storeFile, channel, streamParam);
                                    VAHelper.setOnProgressChangedListener(mBundle, mOnProgressChangedListener);
                                } else {
                                    mBundle = VAHelper.start(context, render, puid, "IV", idx, channel, streamParam);
                                }
                                setSpeedInternal();
                                VAHelper.setTSDataCallBack(mTSDataCallback,mBundle);
                                if (mPaused) {
                                    VAHelper.pause(mBundle);
                                } else {
                                    VAHelper.resume(mBundle);
                                }
                            }

                            // Pump loop: each nextStep result of 0 continues; any other code
                            // either ends the thread, triggers the offline wait, or breaks out to
                            // reconnect.
                            while (mPlaying) {
                                int code = VAHelper.nextStep(mBundle);
                                // NO_DATA is not an error: the thread sleeps 3 ms and the result
                                // is treated as 0.
                                if (code == VAHelper.NO_DATA) {
                                    Thread.sleep(3);
                                    code = 0;
                                } else if (code == ERROR_REPLAY_EOF) {
                                    if (null != mVideoResultReceiver) {
                                        mVideoResultReceiver.send(ERROR_REPLAY_EOF, null);
                                    }
                                    return;
                                } else if (code == ERROR_REPLAY_NO_FILE_IN_CURRENT_TIMEPOINT) {
                                    if (null != mVideoResultReceiver) {
                                        mVideoResultReceiver.send(ERROR_REPLAY_NO_FILE_IN_CURRENT_TIMEPOINT, null);
                                    }
                                    return;
                                }

                                // camera offline
                                if (code == -2205) {
                                    if (null != mVideoResultReceiver) {
                                        mVideoResultReceiver.send(ERROR_PLAY_CAMERA_OFFLINE, null);
                                    }
                                    sleepFor10Seconds = true;
                                    break;
                                } else if (code != 0) {
                                    break;
                                }
                                VAHelper.getState(mBundle);
                            }
                        } catch (InterruptedException e) {
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Each failed session is stopped before the next attempt opens a new
                        // bundle.
                        if (mBundle != null) {
                            VAHelper.stop(mBundle);
                        }
                        if (mPlaying) {
                            // For example, after code -2205 with the defaults, the thread waits
                            // 10000 ms; after any other non-zero code or an exception, it waits
                            // 1000 ms.
                            Thread.sleep(sleepFor10Seconds ? waitingMillisWhenCameraOffline : 1000);
                        }
                    } while (mPlaying);
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    Timber.w(e);
                } finally {
                    // Also covers the return paths and exceptions. mBundle is cleared under the
                    // lock, so record, snapshot and audio calls see that no stream is open.
                    if (mBundle != null) {
                        VAHelper.stop(mBundle);
                    }
                    synchronized (TSPlayer.this) {
                        mBundle = null;
                    }
                    Timber.i("Player[" + tag + "] quit.");
                }
            }
        };
        mPlayingThread.start();
    }

    /**
     * With a callback set, fresh token, address and port are fetched before each connection
     * attempt. A null answer throws, the inner catch logs it, and another attempt follows 1000 ms
     * later.
     */
    private void setStreamInfo(StreamParam streamParam) {
        if (callback != null) {
            MCHelper.StreamInfo streamInfo = callback.onSetStreamInfo();
            if (streamInfo == null) {
                throw new IllegalStateException("streamInfo is null");
            }
            streamParam.setString("fixed-token", streamInfo.mToken);
            streamParam.setString("fixed-address", streamInfo.mIP);
            streamParam.setInteger("fixed-port", streamInfo.mPort);
        }
    }

    /**
     * Returns -1 when no stream is open; otherwise it returns the VAHelper.startRecord result.
     * Audio is recorded only if it was enabled at build time.
     */
    public synchronized int postRecord(String videoPath) {
        return mBundle != null ? VAHelper.startRecord(mBundle, videoPath, audioEnabled) : -1;
    }

    public synchronized void stopRecord() {
        if (mBundle != null) {
            VAHelper.stopRecord(mBundle);
        }
    }

    /**
     * Captures the current TextureView frame at the stream's video size as a JPEG at path, on a
     * pool thread. It works only with a TextureView and an open stream; otherwise it just logs.
     */
    public synchronized void postSnapshot(final String path) {
        TextureView tv = mBundle != null && textureViewRef != null ? textureViewRef.get() : null;
        if (tv == null) {
            Timber.w("postSnapshot err. null TextureView");
            return;
        }
        final TextureView finalTv = tv;
        // The bundle is captured because mBundle may be cleared by the render thread before the
        // task runs.
        final VAHelper.VABundle finalBundle = mBundle;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // These sizes stay at 0 until VAHelper reports them, so a snapshot taken too early
                // logs and produces neither a file nor a result.
                int width = finalBundle.mVideoWidth;
                int height = finalBundle.mVideoHeight;

                if (width > 0 && height > 0) {
                    try {
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        // TextureView.getBitmap scales the view content into a bitmap of the video
                        // size, so a 1920x1080 stream yields a 1920x1080 picture whatever the
                        // view's size.
                        finalTv.getBitmap(bitmap);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(path);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            // The scanner is created once and connected asynchronously; scanning
                            // starts in onMediaScannerConnected with the path captured at
                            // creation.
                            if (null == mScanner) {
                                mScanner = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
                                    @Override
                                    public void onMediaScannerConnected() {
                                        mScanner.scanFile(path, null);
                                    }

                                    @Override
                                    public void onScanCompleted(String path2, Uri uri) {
                                        path2.equals(path);
                                    }
                                });
                                try {
                                    mScanner.connect();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        bitmap.recycle();
                        // The done code is sent once the write attempt finishes, even if that
                        // attempt threw IOException, together with the path under
                        // "extra-picture-path".
                        if (mVideoResultReceiver != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("extra-picture-path", path);
                            mVideoResultReceiver.send(ERRRO_TAKE_PICTURE_DONE, bundle);
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        Timber.e(e);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Timber.e(e);
                    }

                } else {
                    Timber.w("postSnapshot err. 0 size");
                }
            }
        });

    }

    /**
     * Same capture, encoding and notification as postSnapshot, but posted to run on the
     * TextureView's own thread instead of the shared pool.
     */
    public synchronized void postSnapshotOnUI(final String path) {
        TextureView tv = mBundle != null && textureViewRef != null ? textureViewRef.get() : null;
        if (tv == null) {
            Timber.w("postSnapshot err. null TextureView");
            return;
        }
        final TextureView finalTv = tv;
        final VAHelper.VABundle finalBundle = mBundle;
        tv.post(new Runnable() {
            @Override
            public void run() {
                int width = finalBundle.mVideoWidth;
                int height = finalBundle.mVideoHeight;

                if (width > 0 && height > 0) {
                    try {
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        finalTv.getBitmap(bitmap);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(path);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            if (null == mScanner) {
                                mScanner = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
                                    @Override
                                    public void onMediaScannerConnected() {
                                        mScanner.scanFile(path, null);
                                    }

                                    @Override
                                    public void onScanCompleted(String path2, Uri uri) {
                                        path2.equals(path);
                                    }
                                });
                                try {
                                    mScanner.connect();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        bitmap.recycle();
                        if (mVideoResultReceiver != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("extra-picture-path", path);
                            mVideoResultReceiver.send(ERRRO_TAKE_PICTURE_DONE, bundle);
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        Timber.e(e);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        Timber.e(e);
                    }

                } else {
                    Timber.w("postSnapshot err. 0 size");
                }
            }
        });

    }

    /**
     * Forwards the audio type to the open bundle; it does nothing while no stream is open.
     */
    public synchronized void enableAudio(int type) {
        if (mBundle != null) {
            VAHelper.enableAudio(mBundle, type);
        }
    }

    /**
     * Queried on the render thread before each connection attempt; a null result counts as a
     * failed attempt.
     */
    public interface SetStreamInfoCallback {
        MCHelper.StreamInfo onSetStreamInfo();
    }

    /**
     * Maps SurfaceView surface events onto the player's lifecycle: creation starts playback and
     * destruction stops it.
     */
    public final class SurfaceHolderCallbackWrapper implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A mismatch only logs; the event is still applied to the lifecycle.
            if (this != surfaceHolderCallbackWrapper) {
                Timber.w("surfaceCreated but wrapper changed...");
            }
            Timber.i("%s SurfaceAvailable, lifecycle goto Start", tag);
            // render is set first: ON_START starts the playback thread, which reads it.
            render = holder;
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (this != surfaceHolderCallbackWrapper) {
                Timber.w("surfaceCreated but wrapper changed...");
            }
            Timber.i("%s SurfaceDestroyed, lifecycle goto Stop", tag);
            // ON_STOP runs doStopPlay, which joins the render thread, so drawing has ended before
            // render is cleared and before the surface is torn down.
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            render = null;
        }
    }

    /**
     * Maps TextureView surface events onto the player's lifecycle, in the same way as
     * SurfaceHolderCallbackWrapper.
     */
    public final class TextureViewCallbackWrapper implements TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Timber.i("%s TextureAvailable, lifecycle goto Start" + surface, tag);

            if (this != textureCallbackWrapper) {
                Timber.w("onSurfaceTextureAvailable but wrapper changed...");
            }
            render = surface;
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The thread is joined here, before returning true, which per the TextureView contract
            // lets the view release the SurfaceTexture.
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            Timber.i("%sTextureDestroy , lifecycle goto Stop" + surface, tag);
            if (this != textureCallbackWrapper) {
                Timber.w("onSurfaceTextureDestroyed but wrapper changed...");
            }
            render = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }

    /**
     * Collects settings for TSPlayer. The defaults are a 10000 ms offline retry wait, speed 1 and
     * audio focus on; everything else is false, 0 or null.
     */
    public static class TSPlayerBuilder {
        private Context context;
        WeakReference<SurfaceView> surfaceViewRef;
        WeakReference<TextureView> textureViewRef;
        String puid;
        int idx;
        TSChannel channel;
        StoredFileInfo sfi;
        boolean softwareCodec;
        Lifecycle lc;
        private boolean pushBlackBuffersOnStop;
        private boolean transportModeUDP;
        private boolean transportStream;
        private ResultReceiver mVideoResultReceiver;
        private SetStreamInfoCallback onSetStreamInfoCallback;
        private long waitingMillisWhenCameraOffline = 10000;
        private String tag;
        int stream;
        private boolean useAudioFocus = true;
        private float speed = 1;
        private boolean audioEnable;
        String codecName;
        private boolean pullMode;
        private String privatePassword;
        VAHelper.ProxyConfig proxyConfig;
        private int delayMillis;
        private VAHelper.OnProgressChangedListener mOnProgressChangedListener;
        private TSDataCallback mTSDataCallback;

        public TSPlayerBuilder setContext(Context context) {
            // Keeps only the application context, so a null argument throws here.
            this.context = context.getApplicationContext();
            return this;
        }

        public TSPlayerBuilder setLifecycler(Lifecycle lc) {
            this.lc = lc;
            return this;
        }

        public TSPlayerBuilder setStreamInfoCallback(SetStreamInfoCallback onSetStreamInfoCallback) {
            this.onSetStreamInfoCallback = onSetStreamInfoCallback;
            return this;
        }

        public TSPlayerBuilder setPuid(String puid) {
            this.puid = puid;
            return this;
        }

        public TSPlayerBuilder setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        public TSPlayerBuilder setIdx(int idx) {
            this.idx = idx;
            return this;
        }

        public TSPlayerBuilder setStream(int stream) {
            this.stream = stream;
            return this;
        }


        public TSPlayerBuilder setTag(String tag) {
            // A null tag is ignored, leaving the counter-based default in place.
            if (tag != null) {
                this.tag = tag;
            }
            return this;
        }

        public TSPlayerBuilder setDelayMillis(int delayMillis) {
            this.delayMillis = delayMillis;
            return this;
        }

        public TSPlayerBuilder setUseAudioFocus(boolean useAudioFocus) {
            this.useAudioFocus = useAudioFocus;
            return this;
        }

        public TSPlayerBuilder setCodecName(String codecName) {
            this.codecName = codecName;
            return this;
        }

        public TSPlayerBuilder setChannel(TSChannel channel) {
            this.channel = channel;
            return this;
        }

        public TSPlayerBuilder setSurfaceView(SurfaceView surfaceView) {
            Timber.i("set render of surfaceView:%s", surfaceView);
            // The views are held weakly, so the player does not keep them alive. If both views are
            // set, the SurfaceView wins.
            this.surfaceViewRef = new WeakReference<>(surfaceView);
            return this;
        }

        public TSPlayerBuilder setTextureView(TextureView textureView) {
            Timber.i("set render of textureView:%s", textureView);
            this.textureViewRef = new WeakReference<>(textureView);
            return this;
        }

        public TSPlayerBuilder setStoreFile(StoredFileInfo sfi) {
            // A non-null file switches playback from the live source to the stored recording and
            // receives the requested speed.
            this.sfi = sfi;
            return this;
        }

        public TSPlayerBuilder setOnProgressChangedListener(VAHelper.OnProgressChangedListener listener) {
            this.mOnProgressChangedListener = listener;
            return this;
        }

        /**
         * 当摄像头离线时 循环连接的时间间隔
         */
        public TSPlayerBuilder setWaitingMillisWhenCameraOffline(long waitingMillisWhenCameraOffline) {
            // The default is 10000 ms.
            this.waitingMillisWhenCameraOffline = waitingMillisWhenCameraOffline;
            return this;
        }

        public TSPlayerBuilder setSoftwareCodec(boolean softwareCodec) {
            this.softwareCodec = softwareCodec;
            return this;
        }

        public TSPlayerBuilder setAudioEnabled(boolean enabled) {
            this.audioEnable = enabled;
            return this;
        }

        public TSPlayerBuilder setPushBlackBuffersOnStop(boolean pushBlackBuffersOnStop) {
            this.pushBlackBuffersOnStop = pushBlackBuffersOnStop;
            return this;
        }

        public TSPlayerBuilder setPullMode(boolean pullMode) {
            this.pullMode = pullMode;
            return this;
        }

        public TSPlayerBuilder setTransModeUDP(boolean transportModeUDP) {
            this.transportModeUDP = transportModeUDP;
            return this;
        }

        public TSPlayerBuilder setTransportStream(boolean transportStream) {
            this.transportStream = transportStream;
            return this;
        }

        public TSPlayerBuilder setResultReceiver(ResultReceiver videoResultReceiver) {
            this.mVideoResultReceiver = videoResultReceiver;
            return this;
        }


        public TSPlayerBuilder setPrivatePassword(String privatePassword) {
            this.privatePassword = privatePassword;
            return this;
        }

        public TSPlayerBuilder setProxyConfig(VAHelper.ProxyConfig proxyConfig) {
            this.proxyConfig = proxyConfig;
            return this;
        }

        public TSPlayerBuilder setTSDataCallback(TSDataCallback callback) {
            this.mTSDataCallback = callback;
            return this;
        }

        public TSPlayer build() {
            return new TSPlayer(this);
        }

        public TSPlayer play() {
            // Builds the player and calls start on it; playback begins as soon as a surface is
            // available or right away with no view.
            TSPlayer player = build();
            player.start();
            return player;
        }
    }


    /**
     * Result codes delivered through the ResultReceiver. This class itself sends 5, 13, 2024 and
     * 4003.
     */
    public static final int ERROR_START_RECORDING = 1;
    public static final int ERROR_START_AUDIO_TRACK = 2;
    public static final int ERROR_VIDEO_SIZE_CHANGED = 3;
    public static final int ERROR_LOST_AUDIO_FOCUS = 4;
    public static final int ERRRO_TAKE_PICTURE_DONE = 5;

    public static final int ERROR_AUDIO_ENERGY_ZERO = 6;
    public static final int ERROR_AUDIO_ENERGY_NOT_ZERO = 7;
    public static final int ERROR_GAIN_AUDIO_FOCUS = 8;

    public static final int ERROR_VIDEO_DISPLAYED = 9;
    public static final int ERROR_PLAY_VIDEO_MEDIA_CODEC_ERROR = 10;
    public static final int ERROR_PLAY_VIDEO_UNKNOWN_ERROR = 11;
    public final static int ERROR_UNKONW_DECODER = 12;
    public final static int ERROR_PLAY_CAMERA_OFFLINE = 13;

    /**
     * 2024 and 4003 end the render thread without a reconnect.
     */
    public static final int ERROR_REPLAY_NO_FILE_IN_CURRENT_TIMEPOINT = 2024;
    public static final int ERROR_REPLAY_EOF = 4003;

}
