/*
 * Shows the latest temperature and humidity readings for the device whose puid comes in the
 * arguments. While the fragment is started, a lifecycle observer fetches each last value over HTTP
 * from the server at YJJViewModel.address. It also listens to the shared websocket event stream
 * for live changes to the same device. Both paths end in setWendu or setShidu on the main thread.
 * onCreateView must have bound the views before ON_START, since start() hides the text views at
 * once.
 */
package com.melraro.android.mcu.fragment;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.android.mcu.R;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class YJJDataDisplayFragment extends Fragment {


  TextView wendu, shidu;
  ImageView wenduico,shiduico;
  final static String TAG = "YJJ_TAG";

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The arguments must hold a puid; it selects both the HTTP path and the websocket filter.
    this.puid = getArguments().getString("puid");
    YJJDataDisplayFragment fragment = this;
    getLifecycle().addObserver(new LifecycleObserver() {
      // There is one handle per subscription, created in start() and disposed in stop(), so
      // nothing updates the views between ON_STOP and the next ON_START.
      Disposable disposable, d2, websocket;

      @OnLifecycleEvent(Lifecycle.Event.ON_START)
      public void start(){

        // The address is read on each start, so a changed server setting takes effect the next
        // time the fragment starts.
        String address = YJJViewModel.address(getContext());
        // The text views stay hidden until a value arrives; the setters then show them together
        // with their icons.
        wendu.setVisibility(View.GONE);
        shidu.setVisibility(View.GONE);

        disposable = Single.fromCallable(() -> {

          HttpUrl url = HttpUrl.get("http://" + address).newBuilder()
                  .addPathSegment("last_wendu_value")//访问目录
                  .addPathSegment(fragment.puid)
                  .build();

          Request req = new Request.Builder().url(url).build();

          Call call = YJJViewModel.client.newCall(req);
          Response response = call.execute();
          // A non-2xx response becomes an error of the Single instead of being parsed.
          if (!response.isSuccessful())
            throw new IOException();
          String respond =  response.body().string();
          Log.i(TAG, "recv last wendu:" + respond);
          return new JSONObject(respond);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fragment::setWendu);

        d2 = Single.fromCallable(() -> {

          // This is the same request as above with the last_shidu_value path, for humidity.
          HttpUrl url = HttpUrl.get("http://" + address).newBuilder()
                  .addPathSegment("last_shidu_value")//访问目录
                  .addPathSegment(fragment.puid)
                  .build();

          Request req = new Request.Builder().url(url).build();

          Call call = YJJViewModel.client.newCall(req);
          Response response = call.execute();
          if (!response.isSuccessful())
            throw new IOException();
          String respond =  response.body().string();
          Log.i(TAG, "recv last shidu:" + respond);
          return new JSONObject(respond);

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fragment::setShidu);



        websocket = YJJViewModel.getEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(json -> json.optString("puid", "").equals(fragment.puid) && json.optInt("alert") == 0)
                .subscribe(json -> {

                  Log.i(TAG, "recv data change:" + json);
                  String key = json.optString("key","");
                  // The key suffix picks the reading: -A1 is temperature and -A2 is humidity; any
                  // other key is ignored.
                  if(key.endsWith("-A1"))
                    fragment.setWendu(json);
                  else if(key.endsWith("-A2"))
                    fragment.setShidu(json);
                });


      }

      @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
      public void stop(){
        disposable.dispose();
        d2.dispose();
        websocket.dispose();
      }
    });
  }

  private void setShidu(JSONObject json) {
    try {
      // optString gives an empty string when value is missing, so the label then shows without a
      // number, as 湿度:%.
      shidu.setText("湿度:" + json.optString("value") + "%" );
    } catch (Exception e) {
      e.printStackTrace();
      shidu.setText(json.optString("value"));
    }
    shidu.setVisibility(View.VISIBLE);
    shiduico.setVisibility(View.VISIBLE);
  }

  /**
   * Receives either the HTTP reply or a websocket event, and both carry the reading in value;
   * value 23.4 shows 温度:23.4℃.
   */
  private void setWendu(JSONObject json) {

    try {
      wendu.setText("温度:" + json.optString("value") + "℃");
    } catch (Exception e) {
      e.printStackTrace();
      wendu.setText(json.optString("value"));
    }
    wendu.setVisibility(View.VISIBLE);
    wenduico.setVisibility(View.VISIBLE);
  }

  String puid;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.yjj_data_display_fragment, container, false);
    wendu = root.findViewById(R.id.yjj_wendu_data);
    shidu = root.findViewById(R.id.yjj_shidu_data);
    wenduico = root.findViewById(R.id.wendu_ico);
    shiduico = root.findViewById(R.id.shidu_ico);
    return root;
  }
}
