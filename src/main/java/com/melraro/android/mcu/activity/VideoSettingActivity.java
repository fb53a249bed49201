/*
 * Settings screen that ties two stored values to widgets. A switch holds the boolean
 * key_forbid_hw_decode in the default shared preferences. A seek bar's progress is saved through
 * SharePreHelper under KEY_VIDEO_DELAY on every change and shown in a text label. Each change is
 * written at once, so there is no separate save step.
 */
package com.melraro.android.mcu.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melraro.android.mcu.R;
import com.melraro.android.mcu.common.SharePreHelper;
import com.melraro.android.mcu.view.ViewConfig;

/**
 * Video settings: software decoding, the live video's delay (in ms, kept by SharePreHelper and
 * handed to the players as the "video-delay" stream parameter) and the stream type.
 */
public class VideoSettingActivity extends BaseActivity {
    /**
     * Public, so the saved delay can be read elsewhere under the same key; changing the text
     * orphans values already saved.
     */
    public static final String KEY_VIDEO_DELAY = "key_video_delay";

    ViewConfig softDecodeView;
    SeekBar seekBar;
    TextView delayText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_setting);
        ButterKnife.bind(this);
        initToolbar(getString(R.string.video_setting));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String hwKey = getString(R.string.key_forbid_hw_decode);
        // Checked means hardware decoding is forbidden; with nothing saved, the switch starts off.
        softDecodeView.setToggleCheck(prefs.getBoolean(hwKey, false));
        softDecodeView.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean(hwKey, checked).apply());

        final SharePreHelper helper = new SharePreHelper(this);
        // The listener is set before the restore below, so setProgress reports through it: the
        // saved value is written back unchanged and the label updated.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                delayText.setText(getString(R.string.video_delay_ms, progress));
                helper.saveInt(KEY_VIDEO_DELAY, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        int delay = helper.getInt(KEY_VIDEO_DELAY, 0);
        seekBar.setProgress(delay);
        // setProgress only notifies when the value changes, so the label is also set here for the
        // case where it does not.
        delayText.setText(getString(R.string.video_delay_ms, delay));
    }

    void videoClick() {
        startActivity(new Intent(this, VideoStreamActivity.class));
    }
}
