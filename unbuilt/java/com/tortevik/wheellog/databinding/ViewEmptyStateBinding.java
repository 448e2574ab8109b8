/*
 * Binds the view_empty_state layout, a LinearLayout holding a title and a description TextView.
 * bind looks up the two text views by ID and throws NullPointerException naming the first one
 * missing; the root itself is exposed twice, through getRoot and as emptyState.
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

public final class ViewEmptyStateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyDesc;

  /**
   * Same object as rootView, since bind sets both from the root view.
   */
  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView emptyTitle;

  private ViewEmptyStateBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyDesc,
      @NonNull LinearLayout emptyState, @NonNull TextView emptyTitle) {
    this.rootView = rootView;
    this.emptyDesc = emptyDesc;
    this.emptyState = emptyState;
    this.emptyTitle = emptyTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewEmptyStateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewEmptyStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_empty_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewEmptyStateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.empty_desc;
      TextView emptyDesc = ViewBindings.findChildViewById(rootView, id);
      if (emptyDesc == null) {
        break missingId;
      }

      // Taken directly from the root by cast, since the lookup helper searches only below
      // rootView; this step cannot fail with a missing ID, so id is not changed for it.
      LinearLayout emptyState = (LinearLayout) rootView;

      id = R.id.empty_title;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      return new ViewEmptyStateBinding((LinearLayout) rootView, emptyDesc, emptyState, emptyTitle);
    }
    // Reached only after a break, with id holding empty_desc if that lookup failed, otherwise
    // empty_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
