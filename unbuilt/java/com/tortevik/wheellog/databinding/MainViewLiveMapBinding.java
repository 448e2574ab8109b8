/*
 * Gives typed access to the main_view_live_map layout. Its RelativeLayout root holds an osmdroid
 * MapView, a status text, a LinearLayout of buttons, and six controls: five Buttons and one
 * ImageButton. inflate inflates the layout detached, optionally adds it to a parent, and passes
 * the root to bind. bind resolves all nine children by id in a fixed order and returns a binding
 * whose fields never change. If any child is missing, it throws a NullPointerException naming the
 * first id it cannot find.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;

import org.osmdroid.views.MapView;

public final class MainViewLiveMapBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot(). It is typed as RelativeLayout because bind casts
   * the root to that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button liveMapBroadcast;

  @NonNull
  public final LinearLayout liveMapButtons;

  @NonNull
  public final Button liveMapDayNight;

  @NonNull
  public final Button liveMapFit;

  /**
   * The only control typed ImageButton. The lookup result is assigned to an ImageButton, so a view
   * of another type with this id raises ClassCastException in bind.
   */
  @NonNull
  public final ImageButton liveMapFollow;

  @NonNull
  public final Button liveMapRecord;

  @NonNull
  public final Button liveMapShare;

  @NonNull
  public final TextView liveMapStatus;

  /**
   * The binding only stores this map reference and does no configuration of it.
   */
  @NonNull
  public final MapView liveMapView;

  /**
   * Takes nine children plus the root, each already null-checked by bind.
   */
  private MainViewLiveMapBinding(@NonNull RelativeLayout rootView,
      @NonNull Button liveMapBroadcast, @NonNull LinearLayout liveMapButtons,
      @NonNull Button liveMapDayNight, @NonNull Button liveMapFit,
      @NonNull ImageButton liveMapFollow, @NonNull Button liveMapRecord,
      @NonNull Button liveMapShare, @NonNull TextView liveMapStatus, @NonNull MapView liveMapView) {
    this.rootView = rootView;
    this.liveMapBroadcast = liveMapBroadcast;
    this.liveMapButtons = liveMapButtons;
    this.liveMapDayNight = liveMapDayNight;
    this.liveMapFit = liveMapFit;
    this.liveMapFollow = liveMapFollow;
    this.liveMapRecord = liveMapRecord;
    this.liveMapShare = liveMapShare;
    this.liveMapStatus = liveMapStatus;
    this.liveMapView = liveMapView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainViewLiveMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainViewLiveMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached. The root is attached by addView only when attachToParent is true, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.main_view_live_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainViewLiveMapBinding bind(@NonNull View rootView) {
    int id;
    // The nine lookups follow the order of the fields, and each one updates id first, so a break
    // leaves id at the missing view. If several views are missing, only the first in this order is
    // reported.
    missingId: {
      id = R.id.liveMapBroadcast;
      Button liveMapBroadcast = ViewBindings.findChildViewById(rootView, id);
      if (liveMapBroadcast == null) {
        break missingId;
      }

      id = R.id.liveMapButtons;
      LinearLayout liveMapButtons = ViewBindings.findChildViewById(rootView, id);
      if (liveMapButtons == null) {
        break missingId;
      }

      id = R.id.liveMapDayNight;
      Button liveMapDayNight = ViewBindings.findChildViewById(rootView, id);
      if (liveMapDayNight == null) {
        break missingId;
      }

      id = R.id.liveMapFit;
      Button liveMapFit = ViewBindings.findChildViewById(rootView, id);
      if (liveMapFit == null) {
        break missingId;
      }

      id = R.id.liveMapFollow;
      ImageButton liveMapFollow = ViewBindings.findChildViewById(rootView, id);
      if (liveMapFollow == null) {
        break missingId;
      }

      id = R.id.liveMapRecord;
      Button liveMapRecord = ViewBindings.findChildViewById(rootView, id);
      if (liveMapRecord == null) {
        break missingId;
      }

      id = R.id.liveMapShare;
      Button liveMapShare = ViewBindings.findChildViewById(rootView, id);
      if (liveMapShare == null) {
        break missingId;
      }

      id = R.id.liveMapStatus;
      TextView liveMapStatus = ViewBindings.findChildViewById(rootView, id);
      if (liveMapStatus == null) {
        break missingId;
      }

      id = R.id.liveMapView;
      MapView liveMapView = ViewBindings.findChildViewById(rootView, id);
      if (liveMapView == null) {
        break missingId;
      }

      // Reached only if all nine lookups returned non-null. The root cast to RelativeLayout throws
      // ClassCastException for any other root type.
      return new MainViewLiveMapBinding((RelativeLayout) rootView, liveMapBroadcast, liveMapButtons,
          liveMapDayNight, liveMapFit, liveMapFollow, liveMapRecord, liveMapShare, liveMapStatus,
          liveMapView);
    }
    // Example: a layout that lacks liveMapShare but has the six views before it breaks with id
    // equal to R.id.liveMapShare. The message becomes the fixed prefix plus that id's resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
