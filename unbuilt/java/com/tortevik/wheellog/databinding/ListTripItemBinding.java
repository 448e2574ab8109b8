/*
 * Holds typed references to the parts of one list_trip_item: a CardView root with a name, two
 * description text views and a popup button. The three-argument inflate lets callers inflate
 * against a parent without attaching to it. bind checks the four children in order and either
 * returns the binding or throws naming the first missing id.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;

public final class ListTripItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView description2;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageButton popupButton;

  /**
   * Private constructor. bind is its only caller and passes views it has already null-checked.
   */
  private ListTripItemBinding(@NonNull CardView rootView, @NonNull TextView description,
      @NonNull TextView description2, @NonNull TextView name,
      @NonNull ImageButton popupButton) {
    this.rootView = rootView;
    this.description = description;
    this.description2 = description2;
    this.name = name;
    this.popupButton = popupButton;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListTripItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListTripItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the parent shape the root's layout params while
    // the flag below decides whether to attach.
    View root = inflater.inflate(R.layout.list_trip_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListTripItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order description, description2, name, popupButton. id tracks the current
    // one, so a break reports exactly the view that was not found.
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.description2;
      TextView description2 = ViewBindings.findChildViewById(rootView, id);
      if (description2 == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.popupButton;
      ImageButton popupButton = ViewBindings.findChildViewById(rootView, id);
      if (popupButton == null) {
        break missingId;
      }

      // The root is cast to CardView, and any other root type raises ClassCastException.
      return new ListTripItemBinding((CardView) rootView, description, description2, name,
          popupButton);
    }
    // Reached only after a break. getResourceName turns the numeric id into package:id/entry text
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
