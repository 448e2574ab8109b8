/*
 * Binds the main_view_smart_bms layout: a LinearLayout root that contains a GridLayout with the ID
 * page_smart_bms_grid. Inflating and binding both go through bind, which casts the root and
 * searches for the grid. The binding reports the root as both getRoot and pageSmartBms, and a
 * missing grid ends in a NullPointerException that names its ID.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;

public final class MainViewSmartBmsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout pageSmartBms;

  @NonNull
  public final GridLayout pageSmartBmsGrid;

  private MainViewSmartBmsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout pageSmartBms, @NonNull GridLayout pageSmartBmsGrid) {
    this.rootView = rootView;
    this.pageSmartBms = pageSmartBms;
    this.pageSmartBmsGrid = pageSmartBmsGrid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainViewSmartBmsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainViewSmartBmsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for layout params. Adding to the parent is done below, and
    // only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.main_view_smart_bms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainViewSmartBmsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast throws ClassCastException if the root is not a LinearLayout, so a wrong root type
      // fails before any ID lookup.
      LinearLayout pageSmartBms = (LinearLayout) rootView;

      id = R.id.page_smart_bms_grid;
      GridLayout pageSmartBmsGrid = ViewBindings.findChildViewById(rootView, id);
      if (pageSmartBmsGrid == null) {
        break missingId;
      }

      return new MainViewSmartBmsBinding((LinearLayout) rootView, pageSmartBms, pageSmartBmsGrid);
    }
    // This line is reached only through the break, with id holding page_smart_bms_grid.
    // getResourceName turns that integer into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
