package com.melraro.android.mcu.fragment;

import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class YJJViewModel extends ViewModel {

  static final String TAG = "YJJ_WEBSOCKET";

  /** Setting: host:port of the YJJ server. */
  public static final String YJJ_URL = "YJJ_URL";

  static String address(Context context) {
    // Falls back to a built-in host:port when the setting is unset.
    return PreferenceManager.getDefaultSharedPreferences(context).getString(YJJ_URL, "203.0.113.10:3000");
  }

  /** host:port of the YJJ server, from the setting; YJJFragment sets it. */
  String address;


  /**
   * Static, so the HTTP calls in YJJDataDisplayFragment and this websocket share one client.
   */
  final static OkHttpClient client = new OkHttpClient.Builder()
          .build();


  /**
   * Bound to the looper of the thread that creates the model, so reconnects posted from OkHttp
   * threads run open() on that thread.
   */
  private final Handler handler = new Handler();

  private final Runnable task = this::open;

  private WebSocket ws;

  public void close() {
    // cancel a pending reconnect even when no socket is open
    handler.removeCallbacks(task);

    if (ws == null)
      return;

    ws.close(1000, "just close it.");
    // Clearing ws here makes the later onClosed see a different socket and skip the reconnect.
    ws = null;

  }

  public void open() {

    handler.removeCallbacks(task);

    if (ws != null)
      return;

    Request request = new Request.Builder()
            .url("ws://" + address + "/websocket")
            .build();
    ws = client.newWebSocket(request, new WebSocketListener() {
      @Override
      public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);

        Log.d(TAG, String.format("socket:%s open", webSocket));

      }

      @Override
      public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        Log.d(TAG, String.format("socket:%s recv text:%s", webSocket, text));

        pub.onNext(text);
      }

      @Override
      public void onMessage(WebSocket webSocket, ByteString bytes) {
        super.onMessage(webSocket, bytes);
      }

      @Override
      public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        Log.d(TAG, String.format("socket:%s onClosing code:%d, reason:%s", webSocket, code, reason));
        // Answers the server's close frame with a normal close, so onClosed follows.
        webSocket.close(1000, null);
      }

      @Override
      public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Log.d(TAG, String.format("socket:%s onClosed code:%d, reason:%s", webSocket, code, reason));
        // closed by the server (close() has let go of the socket already): connect again, as after a failure
        if (YJJViewModel.this.ws == webSocket) {
          YJJViewModel.this.ws = null;
          handler.postDelayed(task, 3000);
        }
      }

      @Override
      public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
        super.onFailure(webSocket, t, response);
        t.printStackTrace();

        Log.d(TAG, String.format("socket:%s onFailure ", webSocket));

        // Cancel releases the failed socket; ws is then cleared so the delayed open() builds a new
        // one.
        webSocket.cancel();

        YJJViewModel.this.ws = null;
        handler.postDelayed(task, 3000);

      }
    });

  }

  /**
   * A PublishSubject gives subscribers only the messages that arrive after they subscribe; nothing
   * is replayed.
   */
  final static PublishSubject<String> pub = PublishSubject.create();

  public static Observable<JSONObject> getEvents() {
    // Each subscriber parses messages itself. A text that is not valid JSON makes the lambda
    // throw, which ends that subscriber's stream with an error.
    return pub.flatMap(s -> Observable.just(new JSONObject(s)));
  }
}
