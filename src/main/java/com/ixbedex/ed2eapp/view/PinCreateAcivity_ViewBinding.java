/*
 * Binds PinCreateAcivity's title, subtitle, PinView and submit button from a root view, forwards
 * button clicks to submit, and reverses all of this in unbind. The one-argument constructor takes
 * the window's decor view as root, so the content view must be set first. The submit button is
 * found once and serves both as the button field and as the click source.
 */
package com.ixbedex.ed2eapp.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.chaos.view.PinView;
import com.ixbedex.ed2eapp.R;

public class PinCreateAcivity_ViewBinding implements Unbinder {
  private PinCreateAcivity target;

  private View view7f080102;

  @UiThread
  public PinCreateAcivity_ViewBinding(PinCreateAcivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PinCreateAcivity_ViewBinding(final PinCreateAcivity target, View source) {
    this.target = target;

    View view;
    target.textView_title = Utils.findRequiredViewAsType(source, R.id.pin_create_textview_title, "field 'textView_title'", TextView.class);
    target.textView_subtitle = Utils.findRequiredViewAsType(source, R.id.pin_create_textview_subtitle, "field 'textView_subtitle'", TextView.class);
    target.pinView = Utils.findRequiredViewAsType(source, R.id.pin_create_pinview, "field 'pinView'", PinView.class);
    // castView checks that the found view is a Button; any other type fails binding with the field
    // named.
    view = Utils.findRequiredView(source, R.id.pin_create_button_submit, "field 'button' and method 'submit'");
    target.button = Utils.castView(view, R.id.pin_create_button_submit, "field 'button'", Button.class);
    view7f080102 = view;
    // Debounced so that a fast double tap is less likely to run submit twice and jump past the
    // first step into validation.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PinCreateAcivity target = this.target;
    // Throws on a second call; clearing the fields and the listener lets the activity's views be
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView_title = null;
    target.textView_subtitle = null;
    target.pinView = null;
    target.button = null;

    view7f080102.setOnClickListener(null);
    view7f080102 = null;
  }
}
