/*
 * Binds the chart_makerview layout, a LinearLayout holding a data text view and a title text view,
 * to typed fields. inflate creates the tree and defers to bind. bind resolves textView_Data and
 * then textView_Title, and builds the binding only when both exist.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;

public final class ChartMakerviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textViewData;

  @NonNull
  public final TextView textViewTitle;

  /**
   * Private, so only bind creates instances, and only after checking that both text views were
   * found.
   */
  private ChartMakerviewBinding(@NonNull LinearLayout rootView, @NonNull TextView textViewData,
      @NonNull TextView textViewTitle) {
    this.rootView = rootView;
    this.textViewData = textViewData;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChartMakerviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChartMakerviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached. Attaching is done by addView only when the flag is set, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.chart_makerview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChartMakerviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Field names drop the underscore of the layout ids, so textView_Data is stored as
      // textViewData.
      id = R.id.textView_Data;
      TextView textViewData = ViewBindings.findChildViewById(rootView, id);
      if (textViewData == null) {
        break missingId;
      }

      id = R.id.textView_Title;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      return new ChartMakerviewBinding((LinearLayout) rootView, textViewData, textViewTitle);
    }
    // Example: if only textView_Title is missing, the first lookup succeeds and id is left at
    // R.id.textView_Title. The exception message then carries that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
