/*
 * Tests the gas readings screen against the test gas server. start() stores the server address
 * under HttpUtils.GAS_URL and builds GasDataActivity with the device MAC as the gas_device_mac
 * extra. The first test reads the four gas names and latest values and the chart's four data sets.
 * It then adds a newer record on the server and lets ten seconds of looper time pass, so the
 * screen polls again. The second test points the screen at an address where nothing answers and
 * checks that an error is logged and the screen stays open.
 */
package com.melraro.android.mcu.activity;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.TestPlatform;
import com.melraro.android.mcu.utils.HttpUtils;
import com.melraro.stubs.server.GasServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gas screen against the stand-in sensing server.
 */
@RunWith(RobolectricTestRunner.class)
public class GasDataActivityTest {
    /**
     * The same device key serves for the intent extra and for the record added on the server
     * later.
     */
    private static final String MAC = "00:1A:2B:3C:4D:01";

    private static GasDataActivity start(String address) {
        // commit() writes at once, so the activity built below reads this address.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(HttpUtils.GAS_URL, address).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GasDataActivity.class)
                .putExtra("gas_device_mac", MAC);
        return Robolectric.buildActivity(GasDataActivity.class, intent).setup().get();
    }

    private static String text(GasDataActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheLatestReadingsAndChartsThemWhilePolling() throws Exception {
        GasServer gas = TestPlatform.servers().gas;
        GasDataActivity activity = start("127.0.0.1:" + gas.getPort());
        LineChart chart = activity.findViewById(R.id.gas_chart);
        // Both the chart data and the fourth reading arrive asynchronously, so the test polls
        // until both are present before asserting.
        TestPlatform.waitFor(() -> chart.getData() != null && !text(activity, R.id.gas_data4).isEmpty());

        assertEquals("CO", text(activity, R.id.gas_name1));
        // Each value is the number with one decimal place followed by its unit, as in 12.0 ppm.
        assertEquals("12.0 ppm", text(activity, R.id.gas_data1));
        assertEquals("H2S", text(activity, R.id.gas_name2));
        assertEquals("0.5 ppm", text(activity, R.id.gas_data2));
        assertEquals("O2", text(activity, R.id.gas_name3));
        assertEquals("20.7 %VOL", text(activity, R.id.gas_data3));
        assertEquals("EX", text(activity, R.id.gas_name4));
        assertEquals("2.0 %LEL", text(activity, R.id.gas_data4));
        // There is one data set per gas, in the same order as the rows: index 0 is CO and index 2
        // is O2.
        assertEquals(4, chart.getData().getDataSetCount());
        ILineDataSet co = chart.getData().getDataSetByIndex(0);
        assertEquals("CO", co.getLabel());
        // Each set holds four points, and O2's last point, 20.7, equals the value shown, so the
        // last entry is the latest reading.
        assertEquals(4, co.getEntryCount());
        assertEquals(13f, co.getEntryForIndex(2).getY(), 0f);
        assertEquals(20.7f, chart.getData().getDataSetByIndex(2).getEntryForIndex(3).getY(), 0.001f);

        // Ten seconds later the screen asks again: the new reading shows and slides into the chart.
        gas.add(MAC, "[\"" + MAC + "\",0,[\"CO\",30.0,\"ppm\"],[\"H2S\",0.0,\"ppm\"],[\"O2\",20.5,\"%VOL\"],[\"EX\",3.0,\"%LEL\"]]");
        // Ten seconds of looper time trigger the screen's next poll, which fetches the record
        // added just above.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestPlatform.waitFor(() -> text(activity, R.id.gas_data1).equals("30.0 ppm"));
        // The chart update is awaited on its own, since it may land later than the label text.
        TestPlatform.waitFor(() -> chart.getData().getDataSetByIndex(0).getEntryForIndex(3).getY() == 30f);
        co = chart.getData().getDataSetByIndex(0);
        // Before the poll CO's 13 sat at index 2; now it sits at index 1 and the new 30 is at
        // index 3 with x 3, so the oldest point dropped and x values were renumbered from 0.
        assertEquals(4, co.getEntryCount());
        assertEquals(13f, co.getEntryForIndex(1).getY(), 0f);
        assertEquals(3f, co.getEntryForIndex(3).getX(), 0f);
    }

    @Test
    public void serverDownIsLoggedAndTheScreenStays() throws Exception {
        // downAddress() gives an address where nothing answers, so the screen's first request
        // fails.
        GasDataActivity activity = start(TestPlatform.downAddress());
        // Polls the captured logs for an error entry whose message starts with 'gas records'.
        TestPlatform.waitFor(() -> ShadowLog.getLogs().stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.startsWith("gas records")));

        // No reading was filled in, and the activity did not finish itself on the failure.
        assertTrue(text(activity, R.id.gas_data1).isEmpty());
        assertFalse(activity.isFinishing());
    }
}
