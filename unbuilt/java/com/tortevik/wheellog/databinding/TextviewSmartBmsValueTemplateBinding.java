/*
 * Gives typed access to a layout made of a single TextView. inflate builds the view from its
 * layout resource and passes it to bind, which checks for null, casts it and stores it as the root
 * that getRoot returns.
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

public final class TextviewSmartBmsValueTemplateBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private TextviewSmartBmsValueTemplateBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TextviewSmartBmsValueTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater applies no parent layout params and the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextviewSmartBmsValueTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.textview_smart_bms_value_template, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextviewSmartBmsValueTemplateBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new TextviewSmartBmsValueTemplateBinding((TextView) rootView);
  }
}
