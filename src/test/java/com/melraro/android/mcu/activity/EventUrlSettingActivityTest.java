/*
 * Checks the screen that edits the face server address stored under MCUApp.FACE_REG_URL in the
 * default shared preferences. save() seeds a known value, opens the screen, checks that the field
 * shows it, types a new address and presses the toolbar's save item. A padded address is stored
 * trimmed and closes the screen. A blank one shows the error toast, keeps the screen open and
 * leaves the stored value as it was.
 */
package com.melraro.android.mcu.activity;

import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The face server's address, a setting of its own. */
@RunWith(RobolectricTestRunner.class)
public class EventUrlSettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private EventUrlSettingActivity save(String address) {
        // commit() writes at once, so the screen built on the next line already reads the seeded
        // value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MCUApp.FACE_REG_URL, "127.0.0.1:8080").commit();
        EventUrlSettingActivity screen = Robolectric.buildActivity(EventUrlSettingActivity.class).setup().get();
        EditText edit = screen.findViewById(R.id.event_address);
        assertEquals("127.0.0.1:8080", edit.getText().toString());
        edit.setText(address);
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.save_item, 0);
        return screen;
    }

    private String saved() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(MCUApp.FACE_REG_URL, null);
    }

    @Test
    public void savesTheAddress() {
        // The spaces around the typed address are gone from the stored value.
        assertTrue(save(" 127.0.0.1:9090 ").isFinishing());
        assertEquals("127.0.0.1:9090", saved());
    }

    @Test
    public void refusesAnEmptyAddress() {
        // A lone space is refused like an empty address, so the screen does not finish.
        assertFalse(save(" ").isFinishing());
        assertEquals(app.getString(R.string.ip_errer_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1:8080", saved());
    }
}
