/*
 * Shows the latest readings of a gas sensor, chosen by a MAC address taken from the hosting
 * activity's intent, in four name/value slots. onCreate sends one request straight away. onStart
 * then schedules a repeating fetch, first after 1 second and then every 10 seconds, and onStop
 * removes that schedule and cancels the request in flight. Each response is parsed on the HTTP
 * callback thread, and the text views are updated through runOnUiThread.
 */
package com.melraro.android.mcu.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.entity.GasItem;
import com.melraro.android.mcu.entity.LatestGasData;
import com.melraro.android.mcu.utils.HttpUtils;
import com.melraro.android.mcu.utils.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import timber.log.Timber;

public class GasDataFragment extends Fragment {

    /**
     * Written by the HTTP callback thread. It becomes null on failure or on a response the parser
     * rejects.
     */
    private LatestGasData latestGasData;
    /**
     * Slot i of gasNameList pairs with slot i of gasDataList. onCreateView fills each list with
     * exactly four views.
     */
    private List<TextView> gasNameList;
    private List<TextView> gasDataList;
    private View view;
    private String gasDeviceMac;

    private Handler handler;
    private Runnable runnable;
    /**
     * Holds only the most recent request, which is the one onStop cancels.
     */
    private Call call;

    public GasDataFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStart() {
        super.onStart();
        // Created in onStart on the main thread, so the runnable and the fetches it starts are
        // posted to the main thread.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // handler自带方法实现定时器
                handler.postDelayed(this, 10 * 1000);
                getLatestGasData();
            }
        };
        handler.postDelayed(runnable, 1000);

    }

    @Override
    public void onStop() {
        // Removes pending reposts and cancels a request still on its way, whose answer would
        // come after the fragment has left.
        handler.removeCallbacks(runnable);
        if (call != null) {
            call.cancel();
        }
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gasNameList = new ArrayList<>();
        gasDataList = new ArrayList<>();
        latestGasData = null;
        // The first fetch starts here, before any view exists, using the MAC from the intent extra
        // "gas_device_mac".
        gasDeviceMac = getActivity().getIntent().getStringExtra("gas_device_mac");
        getLatestGasData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.gas_data_layout, container, false);
        view.findViewById(R.id.toolbar).setVisibility(View.GONE);
        // Clearing before adding keeps exactly four entries when the view is recreated, which
        // matches the fixed 0 to 3 indices the response code uses.
        gasNameList.clear();
        gasNameList.add((TextView) view.findViewById(R.id.gas_name1));
        gasNameList.add((TextView) view.findViewById(R.id.gas_name2));
        gasNameList.add((TextView) view.findViewById(R.id.gas_name3));
        gasNameList.add((TextView) view.findViewById(R.id.gas_name4));
        gasDataList.clear();
        gasDataList.add((TextView) view.findViewById(R.id.gas_data1));
        gasDataList.add((TextView) view.findViewById(R.id.gas_data2));
        gasDataList.add((TextView) view.findViewById(R.id.gas_data3));
        gasDataList.add((TextView) view.findViewById(R.id.gas_data4));
        gasDeviceMac = getActivity().getIntent().getStringExtra("gas_device_mac");
        return view;
    }

    public void getLatestGasData() {
        // Requests the latest record for this MAC and stores the Call so onStop can cancel it.
        call = HttpUtils.sendRequest("/api/v1/sensing/record/latest?mac=" + gasDeviceMac, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure only clears latestGasData. The values already shown stay on screen.
                latestGasData = null;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                latestGasData = Utility.handleLatestGasResponse(response.body().string());
                // A total of zero puts the placeholder text and "0" into all four slots.
                if (latestGasData != null && latestGasData.getTotal() == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < 4; ++i) {
                                gasNameList.get(i).setText("无气体数据");
                                gasDataList.get(i).setText("0");
                            }
                        }
                    });
                } else if (latestGasData != null) {
                    // Only the first row of the response is used.
                    GasItem gasItem = new Gson().fromJson(latestGasData.getRows().get(0), GasItem.class);
                    String content = gasItem.getContent();
                    Timber.i("LatestGasData:" + content);
                    // The row's content is itself a JSON array. Its elements from index 2 on are
                    // [name, value, unit] arrays, and elements 2 to 5 fill slots 0 to 3.
                    JsonArray jsonArray = new JsonParser().parse(content).getAsJsonArray();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                for (int i = 0; i < 4; ++i) {
                                    String name = jsonArray.get(i + 2).getAsJsonArray().get(0).getAsString();
                                    float value = jsonArray.get(i + 2).getAsJsonArray().get(1).getAsFloat();
                                    String unit = jsonArray.get(i + 2).getAsJsonArray().get(2).getAsString();
                                    gasNameList.get(i).setText(name);
                                    // The value is shown as a float, so a reading of 3 appears as
                                    // "3.0 ppm" when the unit is "ppm", and 12.5 appears as "12.5
                                    // ppm".
                                    gasDataList.get(i).setText(value + " " + unit);
                                }
                            } catch (Exception e) {
                                // An element that is missing or badly shaped ends the loop here.
                                // Slots filled before it keep their new text, and later slots keep
                                // their old text.
                                Timber.e(e.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }
}
