/*
 * Wraps the activity_scan layout, whose LinearLayout root holds a text input layout, a list, a
 * progress bar and a title text view. inflate builds the tree and passes its root to bind. bind
 * looks up each child by id and returns a binding holding all four, or throws naming the first id
 * it cannot find.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputLayout lastMacText;

  @NonNull
  public final ListView list;

  @NonNull
  public final ProgressBar scanProgress;

  @NonNull
  public final TextView scanTitle;

  private ActivityScanBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputLayout lastMacText, @NonNull ListView list,
      @NonNull ProgressBar scanProgress, @NonNull TextView scanTitle) {
    this.rootView = rootView;
    this.lastMacText = lastMacText;
    this.list = list;
    this.scanProgress = scanProgress;
    this.scanTitle = scanTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here. Attaching happens through addView below, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in declaration order and id is updated before each one, so after a break it
    // holds the id that was not found.
    missingId: {
      id = R.id.last_mac_text;
      TextInputLayout lastMacText = ViewBindings.findChildViewById(rootView, id);
      if (lastMacText == null) {
        break missingId;
      }

      // This id comes from the platform's android.R, not the app's R, so the layout must use the
      // framework list id. getResourceName still resolves it for the error text.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.scanProgress;
      ProgressBar scanProgress = ViewBindings.findChildViewById(rootView, id);
      if (scanProgress == null) {
        break missingId;
      }

      id = R.id.scan_title;
      TextView scanTitle = ViewBindings.findChildViewById(rootView, id);
      if (scanTitle == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if bind was given a root of another
      // type.
      return new ActivityScanBinding((LinearLayout) rootView, lastMacText, list, scanProgress,
          scanTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
