/*
 * Shows gas readings for one device, picked by a MAC passed in the intent, as four text rows
 * (name, value, unit) and a four-line chart. onCreate sets up the chart and sends two HTTP
 * requests: a history request for up to 30 records from the last five minutes, which builds the
 * chart's data sets, and a latest-record request, which fills the text rows. While the activity is
 * resumed, a handler repeats the latest request every 10 seconds with addEntry set, so each reply
 * also slides the chart window by one point. Replies are parsed in the callbacks, and view and
 * data-set changes are posted with runOnUiThread.
 */
package com.melraro.android.mcu.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.entity.GasData;
import com.melraro.android.mcu.entity.GasItem;
import com.melraro.android.mcu.entity.LatestGasData;
import com.melraro.android.mcu.utils.HttpUtils;
import com.melraro.android.mcu.utils.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import timber.log.Timber;

public class GasDataActivity extends BaseActivity {

    /**
     * Device MAC from the gas_device_mac extra, sent as the mac query parameter of both requests.
     */
    private String mac;
    private LineChart chart;

    /**
     * Entry lists for the four lines, in the order CO, H2S, O2, EX. The history callback appends
     * to them, and its UI-thread block then wraps them in data sets.
     */
    private ArrayList<Entry> gasValues1;
    private ArrayList<Entry> gasValues2;
    private ArrayList<Entry> gasValues3;
    private ArrayList<Entry> gasValues4;
    private LatestGasData latestGasData;

    /**
     * Data sets the chart draws. onCreate sets empty placeholders, the history reply replaces
     * them, and each timed update slides them in place. All four must keep the same entry count,
     * because the slide loop indexes the other three by set1's count.
     */
    private LineDataSet set1;
    private LineDataSet set2;
    private LineDataSet set3;
    private LineDataSet set4;

    private List<TextView> gasNameList;
    private List<TextView> gasDataList;
    /**
     * False for the first latest request from onCreate, so that reply only updates the text rows.
     * The timer sets it true so later replies also add a chart point, and nothing in this class
     * sets it back.
     */
    private boolean addEntry;

    /**
     * Recreated on every onResume; onPause cancels the pending runnable on the current one.
     */
    private Handler handler;
    private Runnable runnable;

    @Override
    protected void onResume() {
        super.onResume();
        // The first poll fires 10 s after resume, not at once. Each run then reposts itself 10 s
        // later until onPause removes it.
        handler = new Handler();
        runnable = new Runnable() {
            public void run() {
                addEntry = true;
                getLatestGasData();
                handler.postDelayed(this, 10000);//调用本身，定时任务
            }
        };
        handler.postDelayed(runnable, 10000);//打开定时器
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gas_data);
        initToolbar(getString(R.string.gas_data_title));
        mac = getIntent().getStringExtra("gas_device_mac");

        gasNameList = new ArrayList<>();
        gasDataList = new ArrayList<>();
        latestGasData = null;
        addEntry = false;
        // This reply fills the text rows by index 0 to 3, so it depends on the four views below
        // being in the lists by the time its UI-thread block runs.
        getLatestGasData();
        gasNameList.clear();
        gasNameList.add((TextView) findViewById(R.id.gas_name1));
        gasNameList.add((TextView) findViewById(R.id.gas_name2));
        gasNameList.add((TextView) findViewById(R.id.gas_name3));
        gasNameList.add((TextView) findViewById(R.id.gas_name4));
        gasDataList.clear();
        gasDataList.add((TextView) findViewById(R.id.gas_data1));
        gasDataList.add((TextView) findViewById(R.id.gas_data2));
        gasDataList.add((TextView) findViewById(R.id.gas_data3));
        gasDataList.add((TextView) findViewById(R.id.gas_data4));

        chart = (LineChart) findViewById(R.id.gas_chart);
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable drag
        chart.setDragEnabled(true);

        // enable scaling
        chart.setScaleEnabled(true);

        // no grid background
        chart.setDrawGridBackground(false);

        // enable highlighting while dragging
        chart.setHighlightPerDragEnabled(true);
        chart.getLegend().setTextSize(16);
        chart.animateX(500);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // X values are row indexes starting at 0, not times, so the x axis is hidden.
        xAxis.setAxisMinimum(0f);
        xAxis.setEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();
        // The left axis is the only one enabled and starts at 0; every data set is bound to it.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setEnabled(true);
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        gasValues1 = new ArrayList<>();
        gasValues2 = new ArrayList<>();
        gasValues3 = new ArrayList<>();
        gasValues4 = new ArrayList<>();

        // Placeholders, so set1 to set4 are non-null before the history reply arrives.
        set1 = new LineDataSet(gasValues1, "CO");
        set2 = new LineDataSet(gasValues2, "H2S");
        set3 = new LineDataSet(gasValues3, "O2");
        set4 = new LineDataSet(gasValues4, "EX");

        getGasRecord();
    }

    @Override
    protected void onPause() {
        // Cancels the pending poll so no latest request starts while paused; onResume schedules a
        // new one.
        handler.removeCallbacks(runnable);
        super.onPause();
    }

    public void getGasRecord() {
        // The begin time is local time five minutes ago, formatted as year-month-day
        // hour:minute:second. The server is asked for at most 30 rows from then on.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -5);
        Date date = calendar.getTime();
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String curDate = sf.format(date);
        Timber.i("curDate:" + curDate);
        HttpUtils.sendRequest("/api/v1/sensing/record?rows=30" + "&begintime=" + curDate + "&mac=" + mac, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Timber.e(e, "gas records");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                GasData gasData = Utility.handleGasData(response.body().string());
                Timber.i("gasData:" + gasData.toString());
                final List<GasItem> gasItemList = gasData.getRows();
                // Each row's index becomes the x of its point, so x runs from 0 to rows minus 1 in
                // server order. Content elements 2 to 5 are pairs whose index 1 holds the value
                // for CO, H2S, O2 and EX.
                for (int i = 0; i < gasItemList.size(); i++) {
                    GasItem gasItem = gasItemList.get(i);
                    String time = gasItem.getTime();
                    String content = gasItem.getContent();
                    JsonArray contentArray = new JsonParser().parse(content).getAsJsonArray();
                    float data1 = contentArray.get(2).getAsJsonArray().get(1).getAsFloat();
                    float data2 = contentArray.get(3).getAsJsonArray().get(1).getAsFloat();
                    float data3 = contentArray.get(4).getAsJsonArray().get(1).getAsFloat();
                    float data4 = contentArray.get(5).getAsJsonArray().get(1).getAsFloat();

                    // Entries are added on the callback thread; the chart does not see them until
                    // the UI-thread block wraps the lists in new sets.
                    gasValues1.add(new Entry(i, data1));
                    gasValues2.add(new Entry(i, data2));
                    gasValues3.add(new Entry(i, data3));
                    gasValues4.add(new Entry(i, data4));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ties the value-label limit to the row count so labels can still be drawn
                        // for every loaded point: the chart draws them while the entries of all
                        // four sets stay below the limit.
                        chart.setMaxVisibleValueCount(gasItemList.size() * 4 + 1);
                        // Replacing set1 to set4 here gives the timed update the filled sets to
                        // slide; before this, it works on the empty placeholders.
                        set1 = new LineDataSet(gasValues1, "CO");
                        Timber.i("gasValues1:" + gasValues1.toString());
                        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
                        set1.setColor(ColorTemplate.getHoloBlue());
                        set1.setCircleColor(ColorTemplate.getHoloBlue());
                        set1.setLineWidth(5f);
                        set1.setCircleRadius(3f);
                        set1.setCircleColorHole(ColorTemplate.getHoloBlue());
                        set1.setFillAlpha(65);
                        set1.setFillColor(ColorTemplate.getHoloBlue());
                        set1.setHighLightColor(Color.rgb(244, 117, 117));
                        set1.setDrawCircleHole(true);
                        set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

                        Timber.i("gasValues2:" + gasValues2.toString());
                        set2 = new LineDataSet(gasValues2, "H2S");
                        set2.setAxisDependency(YAxis.AxisDependency.LEFT);
                        set2.setColor(Color.GREEN);
                        set2.setCircleColor(Color.GREEN);
                        set2.setCircleColorHole(Color.GREEN);
                        set2.setLineWidth(4f);
                        set2.setCircleRadius(3f);
                        set2.setFillAlpha(65);
                        set2.setFillColor(Color.RED);
                        set2.setDrawCircleHole(true);
                        set2.setHighLightColor(Color.rgb(244, 117, 117));
                        set2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

                        Timber.i("gasValues3:" + gasValues3.toString());
                        set3 = new LineDataSet(gasValues3, "O2");
                        set3.setAxisDependency(YAxis.AxisDependency.LEFT);
                        set3.setColor(Color.YELLOW);
                        set3.setCircleColor(Color.YELLOW);
                        set3.setCircleColorHole(Color.YELLOW);
                        set3.setLineWidth(3f);
                        set3.setCircleRadius(3f);
                        set3.setFillAlpha(65);
                        set3.setDrawCircleHole(true);
                        set3.setHighLightColor(Color.rgb(244, 117, 117));
                        set3.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

                        Timber.i("gasValues4:" + gasValues4.toString());
                        set4 = new LineDataSet(gasValues4, "EX");
                        set4.setAxisDependency(YAxis.AxisDependency.LEFT);
                        set4.setColor(Color.RED);
                        set4.setCircleColor(Color.RED);
                        set4.setCircleColorHole(Color.RED);
                        set4.setLineWidth(2f);
                        set4.setCircleRadius(3f);
                        set4.setFillAlpha(65);
                        set4.setFillColor(Color.RED);
                        set4.setDrawCircleHole(true);
                        set4.setHighLightColor(Color.rgb(244, 117, 117));
                        set4.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

                        // Values are drawn as black 9-point labels, limited by the
                        // max-visible-value count set above.
                        LineData data = new LineData(set1, set2, set3, set4);
                        data.setDrawValues(true);
                        data.setValueTextColor(Color.BLACK);
                        data.setValueTextSize(9f);

                        // Notifying the data and then the chart recomputes value ranges before
                        // invalidate redraws.
                        chart.setData(data);
                        chart.getData().notifyDataChanged();
                        chart.notifyDataSetChanged();
                        chart.invalidate();
                    }
                });
            }
        });
    }

    /**
     * Fetches the newest record for the device. On failure it clears latestGasData and leaves the
     * views unchanged.
     */
    public void getLatestGasData() {
        HttpUtils.sendRequest("/api/v1/sensing/record/latest?mac=" + mac, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Timber.e(e, "latest gas reading");
                latestGasData = null;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String gasResponseData = response.body().string();
                // Read through a local: another request's failure may reset the field meanwhile.
                LatestGasData latest = latestGasData = Utility.handleLatestGasResponse(gasResponseData);
                // A null result or a total of 0 leaves the screen as it was.
                if (latest == null || latest.getTotal() == 0)
                    return;
                if (latest != null) {
                    Gson gson = new Gson();
                    // Only the first row is used, converted to a GasItem by Gson.
                    GasItem gasItem = gson.fromJson(latest.getRows().get(0), GasItem.class);
                    final String content = gasItem.getContent();
                    Timber.i("LatestGasData:content:%s", content);
                    final JsonArray jsonArray = new JsonParser().parse(content).getAsJsonArray();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Elements 2 to 5 are name, value, unit arrays, and text row i
                                // shows element i+2. For example, value 12.5 with unit ppm shows
                                // as 12.5 ppm.
                                for (int i = 0; i < 4; i++) {
                                    String name = jsonArray.get(i + 2).getAsJsonArray().get(0).getAsString();
                                    float data = jsonArray.get(i + 2).getAsJsonArray().get(1).getAsFloat();
                                    String unit = jsonArray.get(i + 2).getAsJsonArray().get(2).getAsString();
                                    gasNameList.get(i).setText(name);
                                    gasDataList.get(i).setText(String.valueOf(data) + " " + unit);
                                }
                                // Only timed runs reach this branch; the first reply from onCreate
                                // leaves the chart to the history request.
                                if (addEntry) {
                                    float d1 = jsonArray.get(2).getAsJsonArray().get(1).getAsFloat();
                                    float d2 = jsonArray.get(3).getAsJsonArray().get(1).getAsFloat();
                                    float d3 = jsonArray.get(4).getAsJsonArray().get(1).getAsFloat();
                                    float d4 = jsonArray.get(5).getAsJsonArray().get(1).getAsFloat();
                                    // Sliding window: drop the oldest point of each set, renumber
                                    // the rest from 0, then append the new value at x equal to the
                                    // count. With 30 points, removing one leaves 29 renumbered 0
                                    // to 28, and the new point lands at x 29, so the window stays
                                    // 30 wide. On an empty set nothing is removed and the set
                                    // grows by one.
                                    set1.removeFirst();
                                    set2.removeFirst();
                                    set3.removeFirst();
                                    set4.removeFirst();
                                    // The loop bound comes from set1 and applies to all four sets,
                                    // which relies on them having equal length.
                                    for (int i = 0; i < set1.getEntryCount(); i++) {
                                        set1.getEntryForIndex(i).setX(i);
                                        set2.getEntryForIndex(i).setX(i);
                                        set3.getEntryForIndex(i).setX(i);
                                        set4.getEntryForIndex(i).setX(i);
                                    }
                                    set1.addEntry(new Entry(set1.getEntryCount(), d1));
                                    set2.addEntry(new Entry(set2.getEntryCount(), d2));
                                    set3.addEntry(new Entry(set3.getEntryCount(), d3));
                                    set4.addEntry(new Entry(set4.getEntryCount(), d4));
                                    // A new LineData wraps the same sets so the chart rereads the
                                    // changed entries; the label style matches the history build.
                                    LineData lineData = new LineData(set1, set2, set3, set4);
                                    lineData.setDrawValues(true);
                                    lineData.setValueTextColor(Color.BLACK);
                                    lineData.setValueTextSize(9f);
                                    chart.setData(lineData);
                                    chart.getData().notifyDataChanged();
                                    chart.notifyDataSetChanged();
                                    chart.invalidate();
                                }
                            } catch (Exception e) {
                                Timber.e(e.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }
}
