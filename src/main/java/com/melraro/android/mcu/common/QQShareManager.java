/*
 * Lazily creates one shared wrapper around a Tencent SDK instance and uses it to share a local
 * image to QQ. The wrapper acts as its own result listener, and its callbacks are empty. The first
 * getInstance call fixes the context that is kept for all later calls, which is where the app name
 * is read from.
 */
package com.melraro.android.mcu.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.melraro.android.mcu.R;

public class QQShareManager implements IUiListener {
  private Context mContext;
  private static QQShareManager mInstance;
  private Tencent tencent;
  private static final String APP_ID = "YOUR_QQ_APP_ID";

  private QQShareManager(Context context) {
    mContext = context;
    initQQShare(context);
  }

  public static QQShareManager getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new QQShareManager(context);
    }
    return mInstance;
  }

  private void initQQShare(Context context) {
    // The SDK instance is created once per wrapper and is reused for every share.
    if (tencent == null) {
      // APP_ID是申请QQ互联开发者时颁发给应用的，也是应用在QQ终端的唯一标识
      tencent = Tencent.createInstance(APP_ID, context);
    }
  }
  /**
   * onClickShare是响应用户操作的函数
   *
   * @param activity
   *            响应操作的Activity
   */
  public void onClickShare(Activity activity,String imgLocalUrl) {
    final Bundle params = new Bundle();
    params.putInt("req_type", 5);
    params.putString("imageLocalUrl", imgLocalUrl);
    params.putString("appName", mContext.getString(R.string.app_name));
    // The given activity hosts the share flow. Results come back to this object's onComplete,
    // onError and onCancel, which take no action.
    tencent.shareToQQ(activity, params, this);
  }

  @Override
  public void onComplete(Object o) {

  }

  @Override
  public void onError(UiError uiError) {

  }

  @Override
  public void onCancel() {

  }
}
