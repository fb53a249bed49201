/*
 * Binds the video settings screen's views into fields of VideoSettingActivity and wires a
 * debounced click on the video_setting view to the activity's videoClick method. The constructor
 * looks up each required view under a root view, which is either the one given or the window's
 * decor view. unbind clears those fields and detaches the listener, and it may run only once per
 * binding.
 */
package com.melraro.android.mcu.activity;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melraro.android.mcu.R;
import com.melraro.android.mcu.view.ViewConfig;

public class VideoSettingActivity_ViewBinding implements Unbinder {
  private VideoSettingActivity target;

  /**
   * Kept so that unbind can remove the click listener from the same view it was set on.
   */
  private View view7f0800e9;

  public VideoSettingActivity_ViewBinding(VideoSettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public VideoSettingActivity_ViewBinding(final VideoSettingActivity target, View source) {
    this.target = target;

    View view;
    target.softDecodeView = Utils.findRequiredViewAsType(source, R.id.soft_decode, "field 'softDecodeView'", ViewConfig.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seek_delay, "field 'seekBar'", SeekBar.class);
    target.delayText = Utils.findRequiredViewAsType(source, R.id.num_delay, "field 'delayText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.video_setting, "method 'videoClick'");
    view7f0800e9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.videoClick();
      }
    });
  }

  @Override
  public void unbind() {
    VideoSettingActivity target = this.target;
    // A second unbind finds target already null and throws, so each binding must be unbound
    // exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.softDecodeView = null;
    target.seekBar = null;
    target.delayText = null;

    view7f0800e9.setOnClickListener(null);
    view7f0800e9 = null;
  }
}
