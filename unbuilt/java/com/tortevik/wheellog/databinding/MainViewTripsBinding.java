/*
 * Binds the main_view_trips layout, a ConstraintLayout root holding a RecyclerView, two text views
 * and a LinearLayout footer box. The inflate methods produce the view tree and delegate to bind,
 * and bind can also be called on an existing tree. bind resolves four children by ID in a fixed
 * order and stops at the first one it cannot find, throwing a NullPointerException that names that
 * ID. The root is exposed both by getRoot and as pageTrips.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;

public final class MainViewTripsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView listTrips;

  @NonNull
  public final ConstraintLayout pageTrips;

  @NonNull
  public final TextView tripsFooter;

  @NonNull
  public final LinearLayout tripsFooterBox;

  @NonNull
  public final TextView tripsRefresh;

  private MainViewTripsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView listTrips, @NonNull ConstraintLayout pageTrips,
      @NonNull TextView tripsFooter, @NonNull LinearLayout tripsFooterBox,
      @NonNull TextView tripsRefresh) {
    this.rootView = rootView;
    this.listTrips = listTrips;
    this.pageTrips = pageTrips;
    this.tripsFooter = tripsFooter;
    this.tripsFooterBox = tripsFooterBox;
    this.tripsRefresh = tripsRefresh;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainViewTripsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainViewTripsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attachment happens through addView when requested,
    // so requesting it with a null parent fails there.
    View root = inflater.inflate(R.layout.main_view_trips, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainViewTripsBinding bind(@NonNull View rootView) {
    int id;
    // The four lookups run in the order list_trips, trips_footer, trips_footer_box, trips_refresh.
    // Only the first missing ID is reported: if both trips_footer and trips_refresh are absent,
    // the message names trips_footer.
    missingId: {
      id = R.id.list_trips;
      RecyclerView listTrips = ViewBindings.findChildViewById(rootView, id);
      if (listTrips == null) {
        break missingId;
      }

      // pageTrips is the root itself after a cast, not a searched child. The cast throws
      // ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout pageTrips = (ConstraintLayout) rootView;

      id = R.id.trips_footer;
      TextView tripsFooter = ViewBindings.findChildViewById(rootView, id);
      if (tripsFooter == null) {
        break missingId;
      }

      id = R.id.trips_footer_box;
      LinearLayout tripsFooterBox = ViewBindings.findChildViewById(rootView, id);
      if (tripsFooterBox == null) {
        break missingId;
      }

      id = R.id.trips_refresh;
      TextView tripsRefresh = ViewBindings.findChildViewById(rootView, id);
      if (tripsRefresh == null) {
        break missingId;
      }

      return new MainViewTripsBinding((ConstraintLayout) rootView, listTrips, pageTrips,
          tripsFooter, tripsFooterBox, tripsRefresh);
    }
    // id holds whichever ID was assigned last before the failed search, which is the view that is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
