/*
 * Makes an HTTP callback that always launches the fragment's prepared intent. On failure the
 * intent starts unchanged. On a response the body is parsed as a GasDevice list, and when the
 * total is nonzero the first row's MAC is added as the "gas_device_mac" extra before the intent
 * starts.
 */
package com.melraro.android.mcu.fragment;

import android.content.Intent;

import com.melraro.android.mcu.entity.GasDevice;
import com.melraro.android.mcu.utils.Utility;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import timber.log.Timber;

class GasDeviceCallback implements Callback {
    final ResListFragment fragment;
    final Intent intent;

    GasDeviceCallback(ResListFragment fragment, Intent intent){
        this.fragment=fragment;
        this.intent = intent;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        fragment.startActivity(intent);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        GasDevice gasDevice = Utility.handleGasDeviceResponse(response.body().string());
        // A total of zero means no linked device, and in that case the rows are never read.
        if (gasDevice.getTotal() != 0) {
            String gasDeviceMac = gasDevice.getRows().get(0).getMac();
            Timber.i("gasDeviceMac:" + gasDeviceMac);
            intent.putExtra("gas_device_mac", gasDeviceMac);
            fragment.startActivity(intent);

        } else {
            fragment.startActivity(intent);
        }

    }
}
