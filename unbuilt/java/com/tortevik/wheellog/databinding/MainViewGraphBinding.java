/*
 * Binds main_view_graph: a RelativeLayout root that serves as the graph page, a line chart, and
 * left and right axis labels. bind resolves the chart and the two labels by id and takes pageGraph
 * straight from the root. It then builds the binding, or throws naming the first missing id.
 * inflate produces the tree and defers to bind.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;
import com.github.mikephil.charting.charts.LineChart;

public final class MainViewGraphBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LineChart chart;

  @NonNull
  public final TextView leftAxisLabel;

  /**
   * Refers to the same RelativeLayout that getRoot() returns.
   */
  @NonNull
  public final RelativeLayout pageGraph;

  @NonNull
  public final TextView rightAxisLabel;

  private MainViewGraphBinding(@NonNull RelativeLayout rootView, @NonNull LineChart chart,
      @NonNull TextView leftAxisLabel, @NonNull RelativeLayout pageGraph,
      @NonNull TextView rightAxisLabel) {
    this.rootView = rootView;
    this.chart = chart;
    this.leftAxisLabel = leftAxisLabel;
    this.pageGraph = pageGraph;
    this.rightAxisLabel = rightAxisLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainViewGraphBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainViewGraphBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached. When attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.main_view_graph, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainViewGraphBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.chart;
      LineChart chart = ViewBindings.findChildViewById(rootView, id);
      if (chart == null) {
        break missingId;
      }

      id = R.id.leftAxisLabel;
      TextView leftAxisLabel = ViewBindings.findChildViewById(rootView, id);
      if (leftAxisLabel == null) {
        break missingId;
      }

      // pageGraph is the root view itself, so there is no lookup or null check here. id keeps its
      // previous value until the next assignment overwrites it.
      RelativeLayout pageGraph = (RelativeLayout) rootView;

      id = R.id.rightAxisLabel;
      TextView rightAxisLabel = ViewBindings.findChildViewById(rootView, id);
      if (rightAxisLabel == null) {
        break missingId;
      }

      // The root cast to RelativeLayout throws ClassCastException for any other root type.
      return new MainViewGraphBinding((RelativeLayout) rootView, chart, leftAxisLabel, pageGraph,
          rightAxisLabel);
    }
    // Example: if rightAxisLabel is absent, chart and leftAxisLabel are found and the root cast
    // succeeds. The break then leaves id at R.id.rightAxisLabel, and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
