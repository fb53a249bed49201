/*
 * Shows a warning dialog for one sensor alert, given as JSON with puid, key_type, type and value.
 * instance stores that JSON as a string argument, and onCreateDialog parses it and looks the puid
 * up in the MCUApp.sRoot tree. When a unit is found, the message has two lines and the second is
 * red. The positive button then opens live video for that unit; when no unit is found, the message
 * stays empty and the button only closes the dialog.
 */
package com.melraro.android.mcu.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.android.mcu.activity.MCULiveVideoActivity;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.databinding.YjjAlertDialogFragmentBinding;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSNode;

import org.json.JSONException;
import org.json.JSONObject;

public class YJJAlertFragment extends DialogFragment {

  public static YJJAlertFragment instance(JSONObject alert) {
    YJJAlertFragment fragment = new YJJAlertFragment();
    Bundle args = new Bundle();
    // The JSON travels as text so it can sit in the Bundle; onCreateDialog parses it back into an
    // object.
    args.putString("alert", String.valueOf(alert));
    fragment.setArguments(args);
    return fragment;
  }

  YjjAlertDialogFragmentBinding binding;

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {



    String alert = getArguments().getString("alert");
    String puid = "";

    CharSequence message = "";

    PeerUnit u = null;

    try {
      JSONObject object = new JSONObject(alert);
      puid = object.optString("puid", "");

      TSNode sRoot = MCUApp.sRoot;
      // key_type 1, which is also the default when the key is absent, picks temperature and ℃; any
      // other value picks humidity and %.
      int key_type = object.optInt("key_type", 1);//default is wendu
      if(sRoot == null || sRoot.findById(puid) == null){
      }else{
        PeerUnit unit = (PeerUnit) sRoot.findById(puid);
        message = unit.mName + (key_type == 1 ? "温度" : "湿度") + object.optString("type");
        u = unit;

        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append( unit.mName + (key_type == 1 ? "温度" : "湿度") + object.optString("type"));
        builder.append("\n");
        // start is taken after the newline, so only the second line is coloured; for key_type 1
        // and value 31.5 it reads 当前温度值为31.5℃ in red.
        int start = builder.length();
        builder.append("当前" +(key_type == 1 ? "温度" : "湿度")+"值" + "为" +object.optString("value")+(key_type == 1 ? "℃" : "%"));
        // EXCLUSIVE_EXCLUSIVE keeps the newline appended next outside the red span.
        builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append("\n");
        message = builder;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // An effectively final copy, so the click lambda can capture the unit found inside the try
    // block.
    PeerUnit u1 = u;
    return new AlertDialog.Builder(getContext())
        .setTitle("警告")
        .setMessage(message)
        .setPositiveButton("观看视频", (dialog, which) -> {

          if(u1 == null){
            return;
          }

          Intent intent = new Intent(getActivity(), MCULiveVideoActivity.class);
          intent.putExtra("extra_input_video", u1);
          MCUApp.ServerParam server = MCUApp.getDefaultServer(getActivity());
          // A fixed address is passed only when the default server is set to use one; otherwise
          // the extra is null.
          intent.putExtra("key-fixed-address", server.mFixAddr ? server.mAddress : null);
          startActivity(intent);

        })
        .setNegativeButton("忽略", null)
        .create();
  }
}
