/*
 * Wraps a layout whose root is one TextView so callers get it typed. Both inflate overloads end in
 * bind, which rejects null and casts, so an instance always holds that TextView.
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

public final class TextviewSmartBmsTitleTemplateBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private TextviewSmartBmsTitleTemplateBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TextviewSmartBmsTitleTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextviewSmartBmsTitleTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the call returns the layout root rather than the parent;
    // attaching is done on the next lines instead.
    View root = inflater.inflate(R.layout.textview_smart_bms_title_template, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextviewSmartBmsTitleTemplateBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView fails here with ClassCastException.
    return new TextviewSmartBmsTitleTemplateBinding((TextView) rootView);
  }
}
