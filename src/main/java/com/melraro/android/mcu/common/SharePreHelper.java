/*
 * Stores and reads integers in the app-private preferences file named sharePre.
 */
package com.melraro.android.mcu.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreHelper {
  private SharedPreferences sp;

  public SharePreHelper(Context context) {
    sp = context.getSharedPreferences("sharePre", Context.MODE_PRIVATE);
  }

  public void saveInt(String key, int value) {
    // commit writes synchronously and blocks the caller until the value is saved.
    sp.edit().putInt(key, value).commit();
  }

  public int getInt(String key, int def) {
    return sp.getInt(key, def);
  }
}
