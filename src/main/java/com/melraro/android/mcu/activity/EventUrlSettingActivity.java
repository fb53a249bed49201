/*
 * Lets the user edit and save the face server address that the event screens use to build their
 * HTTP requests. onCreate fills the field from the FACE_REG_URL preference, or from the fixed
 * address on port 8080 when none is saved, and the save menu item writes the value back and closes
 * the screen.
 */
package com.melraro.android.mcu.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;

public class EventUrlSettingActivity extends BaseActivity {

    /**
     * Filled by ButterKnife.bind from the view with id event_address.
     */
    EditText editTextAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_url_setting);
        ButterKnife.bind(this);
        initToolbar(getString(R.string.face_event_url));

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String address = preferences.getString("FACE_REG_URL", MCUApp.sFixAddress + ":8080");
        editTextAddress.setText(address);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save_item) {
            // Trimmed first, so spaces around an address are neither saved nor counted as a
            // change.
            String address = editTextAddress.getText().toString().trim();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            String oldAddress = preferences.getString("FACE_REG_URL", MCUApp.sFixAddress + ":8080");
            // An unchanged address closes the screen without writing anything.
            if (address.equals(oldAddress)) {
                finish();
                return super.onOptionsItemSelected(item);
            }

            // An empty entry is refused with a toast, and the screen stays open.
            if (!TextUtils.isEmpty(address)) {
                preferences.edit().putString("FACE_REG_URL", address).apply();
                finish();
            } else {
                showToast(getString(R.string.ip_errer_toast));
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
