/*
 * Holds typed references to the views of the main_view_main layout: a FrameLayout root, a
 * gpsQuality text view and a WheelView. Both inflate methods build the view tree and then pass it
 * to bind, and bind can also wrap a tree the caller already has. bind looks up each child by ID
 * and throws a NullPointerException that names the first ID it cannot find. The pageMain field and
 * getRoot return the same FrameLayout object.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;
import com.tortevik.wheellog.views.WheelView;

public final class MainViewMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView gpsQuality;

  @NonNull
  public final FrameLayout pageMain;

  @NonNull
  public final WheelView wheelView;

  private MainViewMainBinding(@NonNull FrameLayout rootView, @NonNull TextView gpsQuality,
      @NonNull FrameLayout pageMain, @NonNull WheelView wheelView) {
    this.rootView = rootView;
    this.gpsQuality = gpsQuality;
    this.pageMain = pageMain;
    this.wheelView = wheelView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainViewMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent with false gives a detached root whose layout params are not taken
    // from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainViewMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params from it. Attaching is always
    // left false here and done by addView below, so attachToParent set to true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.main_view_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainViewMainBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching, so a break leaves id naming the view that
    // was not found. For example, if gpsQuality exists but wheelView does not, the message ends
    // with the resource name of wheelView.
    missingId: {
      id = R.id.gpsQuality;
      TextView gpsQuality = ViewBindings.findChildViewById(rootView, id);
      if (gpsQuality == null) {
        break missingId;
      }

      // The root is not looked up; it is cast directly. This throws ClassCastException if the view
      // passed in is not a FrameLayout.
      FrameLayout pageMain = (FrameLayout) rootView;

      id = R.id.wheelView;
      WheelView wheelView = ViewBindings.findChildViewById(rootView, id);
      if (wheelView == null) {
        break missingId;
      }

      return new MainViewMainBinding((FrameLayout) rootView, gpsQuality, pageMain, wheelView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
