/*
 * Fills in the two list titles and the toolbar title, and sets KEY_SHARE to the camera-list-type
 * key.
 */
package com.melraro.android.mcu.activity;

import com.melraro.android.mcu.R;

public class ResListActivity extends BaseCheckActivity {

    @Override
    protected void setData() {
        textViewTitle1.setText(R.string.device_list);
        textViewTitle2.setText(R.string.carmera_list);
        initToolbar(getString(R.string.res_list));
        KEY_SHARE = getString(R.string.key_camera_list_type);
    }
}
