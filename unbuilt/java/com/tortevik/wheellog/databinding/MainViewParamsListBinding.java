/*
 * Binds the main_view_params_list layout, whose LinearLayout root holds one GridLayout with the ID
 * page_two_grid. The inflate methods create the view tree and hand it to bind, which can also wrap
 * an existing tree. The result exposes the root twice, through getRoot and pageParamsList, and
 * exposes the grid as pageTwoGrid.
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

public final class MainViewParamsListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout pageParamsList;

  @NonNull
  public final GridLayout pageTwoGrid;

  private MainViewParamsListBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout pageParamsList, @NonNull GridLayout pageTwoGrid) {
    this.rootView = rootView;
    this.pageParamsList = pageParamsList;
    this.pageTwoGrid = pageTwoGrid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainViewParamsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainViewParamsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by addView rather than by the inflater, so the root is added at
    // the end of parent. A null parent with true fails at that call.
    View root = inflater.inflate(R.layout.main_view_params_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainViewParamsListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root needs no search. The cast throws ClassCastException before the grid lookup if the
      // passed view is not a LinearLayout.
      LinearLayout pageParamsList = (LinearLayout) rootView;

      id = R.id.page_two_grid;
      GridLayout pageTwoGrid = ViewBindings.findChildViewById(rootView, id);
      if (pageTwoGrid == null) {
        break missingId;
      }

      return new MainViewParamsListBinding((LinearLayout) rootView, pageParamsList, pageTwoGrid);
    }
    // This line is reached only through the break, so id always holds page_two_grid here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
