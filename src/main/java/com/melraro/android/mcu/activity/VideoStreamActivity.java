/*
 * Titles the toolbar for the video bitstream screen and sets the inherited KEY_SHARE to the
 * stream-type key.
 */
package com.melraro.android.mcu.activity;

import com.melraro.android.mcu.R;

public class VideoStreamActivity extends BaseCheckActivity {
    @Override
    protected void setData() {
        initToolbar(getString(R.string.video_bitstream));
        KEY_SHARE = getString(R.string.key_stream_type);
    }
}
