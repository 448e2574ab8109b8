/*
 * Binds a layout whose root is one TextView. The view comes either from inflate, which inflates
 * the layout and hands it on, or straight from bind, which is where the null check and the
 * TextView cast happen.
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

public final class TextviewTitleTemplateBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private TextviewTitleTemplateBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TextviewTitleTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextviewTitleTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the parent supply layout params while the returned
    // view stays the TextView itself.
    View root = inflater.inflate(R.layout.textview_title_template, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextviewTitleTemplateBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException for a non-TextView root.
    return new TextviewTitleTemplateBinding((TextView) rootView);
  }
}
