/*
 * Binds main_view_events, a FrameLayout root holding a ScrollView page and an events text box.
 * Both inflate paths end in bind. bind looks up events_textbox and page_events by id and returns a
 * binding holding both, or throws naming the one that is missing.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;

public final class MainViewEventsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView eventsTextbox;

  @NonNull
  public final ScrollView pageEvents;

  /**
   * Fields are final and set once here, so a binding always points at the views that were found
   * when bind ran.
   */
  private MainViewEventsBinding(@NonNull FrameLayout rootView, @NonNull TextView eventsTextbox,
      @NonNull ScrollView pageEvents) {
    this.rootView = rootView;
    this.eventsTextbox = eventsTextbox;
    this.pageEvents = pageEvents;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainViewEventsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainViewEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached. Attaching is done by addView only when requested, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.main_view_events, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainViewEventsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The text box is looked up first, so if both views are missing the message names
      // events_textbox.
      id = R.id.events_textbox;
      TextView eventsTextbox = ViewBindings.findChildViewById(rootView, id);
      if (eventsTextbox == null) {
        break missingId;
      }

      id = R.id.page_events;
      ScrollView pageEvents = ViewBindings.findChildViewById(rootView, id);
      if (pageEvents == null) {
        break missingId;
      }

      // Casts the root to FrameLayout. A different root type throws ClassCastException.
      return new MainViewEventsBinding((FrameLayout) rootView, eventsTextbox, pageEvents);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
