/*
 * Shows a full-screen alarm for the TSEvent passed in the "extra-event" extra, even over a locked
 * screen, and loops an alarm sound for as long as the activity lives. onCreate and onNewIntent
 * both pass the event to initAlarm. initAlarm looks up the matching PeerUnit on a pool thread,
 * fills in the description once the unit is found, and then shows a medium preview picture or a
 * status toast. The player starts only when audio focus is granted, and onDestroy releases both
 * the player and the focus. onPlayLiveVideo reads the event back from the current intent to open
 * live video.
 */
package com.melraro.android.mcu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mcu.activity.MCULiveVideoActivity;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSEvent;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AlarmNotificationActivity extends Activity {

    /**
     * Looping player for the alarm sound. It stays null when audio focus was refused, so onDestroy
     * checks it before releasing.
     */
    private MediaPlayer mMP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added before the layout is set so the alarm wakes the screen, keeps it lit and appears
        // above the keyguard.
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.activity_alarm_notification);

        // With no event there is nothing to show, so the activity closes at once and no sound is
        // ever started.
        TSEvent rcvd = getIntent().getParcelableExtra("extra-event");
        if (rcvd == null) {
            finish();
            return;
        }

        initAlarm(rcvd);

        final AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested with no listener, so a later loss of focus does not pause the sound.
        // Playback begins only when the request is granted.
        int ret = mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // The sound loops until onDestroy releases the player. A later alarm arriving through
            // onNewIntent keeps this same playback and does not start a second one.
            MediaPlayer mp = MediaPlayer.create(this, R.raw.in_call_alarm);
            mp.setLooping(true);
            mp.start();
            mMP = mp;
        }
    }

    /**
     * Runs the lookup and the picture decode on THREAD_POOL_EXECUTOR, so alarms that arrive close
     * together load in parallel instead of queuing. Overlapping tasks all write the same
     * description and thumbnail views, so the task that finishes last decides what is shown.
     */
    private void initAlarm(final TSEvent event) {
        new AsyncTask<Void, Integer, Bitmap>() {
            // Each task keeps the unit it looked up, so a newer alarm's task cannot change it.
            private PeerUnit mPeerUnit;

            @Override
            protected Bitmap doInBackground(Void... params) {
                // Searches the tree rooted at MCUApp.sRoot for the event's source id. If nothing
                // is found the task ends without publishing progress, so onProgressUpdate never
                // sees a null unit.
                mPeerUnit = MCUApp.findByPUID(MCUApp.sRoot, event.mSrc.mSrcID);
                if (mPeerUnit == null) {
                    return null;
                }

                // The 0 carries no meaning. The call only moves the description update onto the UI
                // thread as soon as the unit is known, before the slower picture fetch.
                publishProgress(0);

                InputStream is = null;
                try {
                    // An offline unit skips the fetch and falls through to return null, which
                    // onPostExecute turns into the offline toast and icon.
                    if (mPeerUnit.isOnline()) {
                        Uri uri = MCUApp.getPreviewPicture(AlarmNotificationActivity.this, mPeerUnit.getPuid(), "Medium");
                        if (uri == null) {
                            return null;
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        is = AlarmNotificationActivity.this.getContentResolver().openInputStream(uri);
                        // Decodes at full 32-bit colour without dithering. A null from
                        // decodeStream reaches onPostExecute like any other failure.
                        options.inDither = false;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        return BitmapFactory.decodeStream(is, null, options);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                final TextView tv = (TextView)findViewById(R.id.alarm_notification_desc);
                // Event ids not listed here leave the description as the layout set it. Only the
                // wireless alarm-in case adds a second argument: the "Name" attribute from the
                // event's description, shown after the unit's name.
                if ("E_ST_EmergentAlert".equals(event.mID)) {
                    tv.setText(String.format(getString(R.string.x_controller_alarmed), mPeerUnit.getName()));
                }
                else if ("E_IV_MotionDetected".equals(event.mID)) {
                    tv.setText(String.format(getString(R.string.x_video_motioned), mPeerUnit.getName()));
                }
                else if ("E_ST_WirelessAlarmIn".equals(event.mID)) {
                    tv.setText(String.format(getString(R.string.x_x_alarmed), mPeerUnit.getName(), event.mDesc.getAttribute("Name")));
                }
                else if ("E_ST_InfraredBodyAlarm".equals(event.mID)) {
                    tv.setText(String.format(getString(R.string.x_x_body), mPeerUnit.getName()));
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // A null bitmap has three causes: the unit was not found, the unit is offline, or
                // an online unit's picture could not be fetched or decoded. The last case changes
                // nothing on screen.
                final ImageView img = (ImageView)findViewById(R.id.alarm_notification_thumbnail);
                if (bitmap != null) {
                    img.setImageBitmap(bitmap);
                    return;
                }

                if (mPeerUnit == null) {
                    Toast.makeText(AlarmNotificationActivity.this, R.string.camera_no_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!mPeerUnit.isOnline()) {
                    Toast.makeText(AlarmNotificationActivity.this, R.string.camera_offlined, Toast.LENGTH_SHORT).show();
                    img.setImageResource(R.drawable.camera_item_camera_offline);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        // Releasing the player stops the looping sound. Focus is given back whether or not
        // playback ever started.
        if (mMP != null) {
            mMP.release();
        }
        final AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.abandonAudioFocus(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        TSEvent evt = intent.getParcelableExtra("extra-event");
        if (evt == null) {
            finish();
            return;
        }
        // Storing the new intent makes onPlayLiveVideo, which reads from getIntent(), open the
        // newest alarm's camera rather than the first one's.
        this.setIntent(intent);
        initAlarm(evt);
    }

    /**
     * Opens live video of the alarmed camera (the event's "IV" resource), then closes the alarm,
     * which also releases the sound in onDestroy.
     */
    public void onPlayLiveVideo(View view) {
        // The resource index comes from parsing the event's mResIdx string, so a non-numeric value
        // throws NumberFormatException here.
        TSEvent event = getIntent().getParcelableExtra("extra-event");
        Intent intent = new Intent(this, MCULiveVideoActivity.class);
        intent.putExtra("extra-res-info", new MCHelper.ResInfo(event.mSrc.mSrcID, "IV", Integer.parseInt(event.mSrc.mResIdx)));
        this.startActivity(intent);

        finish();
    }

    public void onDismiss(View view) {
        finish();
    }
}
