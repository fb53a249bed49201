/*
 * Checks two rows of the config screen in one test. The server row opens an AlertDialog holding
 * the server-address field. The auth row starts AuthActivity, which shows AppHelper.getDeviceId in
 * its text field and copies that same value to the clipboard. The auth screen is built from the
 * exact intent the config screen started, so any extras it passes reach it.
 */
package com.melraro.android.mcu.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.melraro.android.mcu.R;
import com.melraro.android.mcu.common.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.melraro.android.mcu.TestPlatform.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    @Test
    public void serverRowEditsTheServerAndAuthRowShowsTheKey() {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        click(config.findViewById(R.id.server_config));
        // getLatestDialog returns the last dialog shown; the cast fails if the row shows any other
        // dialog type.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.server_address));

        click(config.findViewById(R.id.auth_config));
        Intent started = shadowOf(config).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, started).setup().get();
        String key = AppHelper.getDeviceId(auth);
        assertEquals(key, ((EditText) auth.findViewById(R.id.auth_edit)).getText().toString());
        click(auth.findViewById(R.id.copy_button));
        ClipboardManager clipboard = (ClipboardManager) auth.getSystemService(Context.CLIPBOARD_SERVICE);
        // Robolectric's clipboard keeps the clip, so the copied text can be read back.
        assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
