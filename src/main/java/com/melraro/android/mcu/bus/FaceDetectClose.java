/*
 * An empty class with no fields, so an instance carries no data beyond its type.
 */
package com.melraro.android.mcu.bus;

public class FaceDetectClose {
  public FaceDetectClose() {
  }
}
