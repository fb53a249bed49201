/*
 * Wires BaseCheckActivity's two mark images and two title views from the layout. It also routes
 * taps on the live and transcoding rows to onLiveClick and onTranscoding. unbind clears the four
 * fields and both listeners, and it can run only once for each binding.
 */
package com.melraro.android.mcu.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melraro.android.mcu.R;

public class BaseCheckActivity_ViewBinding implements Unbinder {
  private BaseCheckActivity target;

  /**
   * Held so unbind can detach the listener from the live-streaming row.
   */
  private View view7f0901fd;

  /**
   * Held in the same way for the transcoding row.
   */
  private View view7f090257;

  public BaseCheckActivity_ViewBinding(BaseCheckActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public BaseCheckActivity_ViewBinding(final BaseCheckActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is absent or the view has another type, and the message carries
    // the quoted field name.
    target.liveImage = Utils.findRequiredViewAsType(source, R.id.live_image, "field 'liveImage'", ImageView.class);
    target.transcodImage = Utils.findRequiredViewAsType(source, R.id.transcoding_image, "field 'transcodImage'", ImageView.class);
    target.textViewTitle1 = Utils.findRequiredViewAsType(source, R.id.check_title1, "field 'textViewTitle1'", TextView.class);
    target.textViewTitle2 = Utils.findRequiredViewAsType(source, R.id.check_title2, "field 'textViewTitle2'", TextView.class);
    // The clickable rows are separate views from the images that show the mark, so a tap anywhere
    // on a row changes the choice.
    view = Utils.findRequiredView(source, R.id.live_streaming, "method 'onLiveClick'");
    view7f0901fd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLiveClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.transcoding_streaming, "method 'onTranscoding'");
    view7f090257 = view;
    // Debounced like the live row, so a click that lands before a previous click is processed is
    // dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTranscoding();
      }
    });
  }

  @Override
  public void unbind() {
    BaseCheckActivity target = this.target;
    // Throws on a second unbind, since the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.liveImage = null;
    target.transcodImage = null;
    target.textViewTitle1 = null;
    target.textViewTitle2 = null;

    view7f0901fd.setOnClickListener(null);
    view7f0901fd = null;
    view7f090257.setOnClickListener(null);
    view7f090257 = null;
  }
}
