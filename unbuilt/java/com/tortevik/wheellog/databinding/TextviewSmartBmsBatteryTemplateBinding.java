/*
 * Wraps the textview_smart_bms_battery_template layout, whose root is a single TextView with no
 * children to look up, so the binding holds only that root.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.tortevik.wheellog.R;

public final class TextviewSmartBmsBatteryTemplateBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private TextviewSmartBmsBatteryTemplateBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TextviewSmartBmsBatteryTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the returned TextView is detached and has no layout params from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextviewSmartBmsBatteryTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Adding to it is done by addView when attachToParent
    // is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.textview_smart_bms_battery_template, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextviewSmartBmsBatteryTemplateBinding bind(@NonNull View rootView) {
    // With no child lookups to touch rootView, a null root would otherwise pass the cast below and
    // be stored. This check rejects it with a NullPointerException instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is some other kind of view.
    return new TextviewSmartBmsBatteryTemplateBinding((TextView) rootView);
  }
}
