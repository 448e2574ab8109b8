/*
 * Gives typed access to the two line charts in the chart_fragment layout, whose root is a
 * LinearLayout. Both inflate paths end in bind, which finds chart1 and then chart2 by id. If
 * either is missing, bind throws with the name of the first one it could not find.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;
import com.github.mikephil.charting.charts.LineChart;

public final class ChartFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LineChart chart1;

  @NonNull
  public final LineChart chart2;

  private ChartFragmentBinding(@NonNull LinearLayout rootView, @NonNull LineChart chart1,
      @NonNull LineChart chart2) {
    this.rootView = rootView;
    this.chart1 = chart1;
    this.chart2 = chart2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChartFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChartFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached. When attachToParent is true, the root is added to parent by hand, so
    // parent must be non-null.
    View root = inflater.inflate(R.layout.chart_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChartFragmentBinding bind(@NonNull View rootView) {
    int id;
    // A break from this block skips the return and falls through to the error path, with id still
    // set to the lookup that failed.
    missingId: {
      id = R.id.chart1;
      LineChart chart1 = ViewBindings.findChildViewById(rootView, id);
      if (chart1 == null) {
        break missingId;
      }

      id = R.id.chart2;
      LineChart chart2 = ViewBindings.findChildViewById(rootView, id);
      if (chart2 == null) {
        break missingId;
      }

      // Both charts are non-null here. The root cast requires the view passed to bind to be a
      // LinearLayout, or it throws ClassCastException.
      return new ChartFragmentBinding((LinearLayout) rootView, chart1, chart2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
