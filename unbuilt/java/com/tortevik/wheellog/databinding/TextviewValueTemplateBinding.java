/*
 * Typed holder for a layout whose root is one TextView; getRoot returns the stored view. A view
 * passes through bind on every path, so null and wrong-type roots fail there with
 * NullPointerException or ClassCastException.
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

public final class TextviewValueTemplateBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * Private, so bind is the only way in and its checks always run.
   */
  private TextviewValueTemplateBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TextviewValueTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextviewValueTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.textview_value_template, parent, false);
    if (attachToParent) {
      // Adding after inflating keeps bind working on the TextView, not on parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextviewValueTemplateBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new TextviewValueTemplateBinding((TextView) rootView);
  }
}
