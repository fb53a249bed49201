/*
 * Sets up the websocket model for this screen and turns threshold alerts into a dialog. onCreate
 * subscribes to events with alert 1. For over- or below-threshold types, it sends an intent with
 * action yjj_alert and the JSON to MainActivity. onNewIntent takes such an intent and shows a
 * YJJAlertFragment built from that JSON. onResume opens or closes the socket depending on
 * MCUApp.sMc.
 */
package com.melraro.android.mcu.fragment;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.MCUApp;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class YJJFragment extends Fragment {

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    model = ViewModelProviders.of(this).get(YJJViewModel.class);
    // The model must have its address before onResume calls open().
    model.address = YJJViewModel.address(getContext());

    Disposable disposable = YJJViewModel.getEvents().filter(json -> json.optInt("alert") == 1).observeOn(AndroidSchedulers.mainThread()).subscribe(j -> {
      String type = j.optString("type");
      if ("超出预警值报警".equals(type) || "低于预警值报警".equals(type)) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("yjj_alert", String.valueOf(j));
        intent.setAction("yjj_alert");
        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity and hands it the
        // alert through its onNewIntent, instead of starting a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
      }
    });

    getLifecycle().addObserver(new LifecycleObserver() {

      @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
      public void destory() {
        // The alert subscription lasts from onCreate to ON_DESTROY, longer than the data
        // fragment's start-to-stop span.
        disposable.dispose();
      }

    });
  }

  public void onNewIntent(Intent intent) {

    if (Objects.equals(intent.getAction(), "yjj_alert")) {
      String alert = intent.getStringExtra("yjj_alert");

      // dismiss already show alert dialog fragment with tag yjj_alert
      YJJAlertFragment fragment = (YJJAlertFragment) getFragmentManager().findFragmentByTag("yjj_alert");
      if (fragment != null) {
        fragment.dismiss();
      }

      try {
        JSONObject object = new JSONObject(alert);
        fragment = YJJAlertFragment.instance(object);
        fragment.show(getFragmentManager(), "yjj_alert");
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Each resume matches the socket to MCUApp.sMc: null closes it and cancels reconnects;
    // otherwise open() connects unless a socket is already held.
    if (MCUApp.sMc == null) {
      model.close();
    } else {
      model.open();
    }
  }

  YJJViewModel model;
}
