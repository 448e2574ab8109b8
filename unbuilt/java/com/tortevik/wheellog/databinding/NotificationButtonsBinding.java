/*
 * Binds the notification_buttons layout: a LinearLayout root holding a text view and six image
 * buttons (beep, connection, light, logging, ib_mi_band and watch). Both inflate methods build the
 * views and hand the root to bind, which can also wrap an existing tree. bind checks the seven
 * children one by one and throws a NullPointerException naming the first ID it cannot find, so a
 * binding is only returned when all of them exist. The root is exposed both by getRoot and as
 * ibActionsLayout.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;

public final class NotificationButtonsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout ibActionsLayout;

  @NonNull
  public final TextView ibActionsText;

  @NonNull
  public final ImageButton ibBeep;

  @NonNull
  public final ImageButton ibConnection;

  @NonNull
  public final ImageButton ibLight;

  @NonNull
  public final ImageButton ibLogging;

  @NonNull
  public final ImageButton ibMiBand;

  @NonNull
  public final ImageButton ibWatch;

  private NotificationButtonsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout ibActionsLayout, @NonNull TextView ibActionsText,
      @NonNull ImageButton ibBeep, @NonNull ImageButton ibConnection, @NonNull ImageButton ibLight,
      @NonNull ImageButton ibLogging, @NonNull ImageButton ibMiBand, @NonNull ImageButton ibWatch) {
    this.rootView = rootView;
    this.ibActionsLayout = ibActionsLayout;
    this.ibActionsText = ibActionsText;
    this.ibBeep = ibBeep;
    this.ibConnection = ibConnection;
    this.ibLight = ibLight;
    this.ibLogging = ibLogging;
    this.ibMiBand = ibMiBand;
    this.ibWatch = ibWatch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    // The overload with no parent returns a root that is not attached to any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends layout params to the inflated root, but adding it happens only through
    // addView below. attachToParent set to true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.notification_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationButtonsBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets every failed lookup leave through one shared exit instead of
    // repeating the throw seven times.
    missingId: {
      // The root is cast without a lookup. It throws ClassCastException before any button is
      // searched if the view passed in is not a LinearLayout.
      LinearLayout ibActionsLayout = (LinearLayout) rootView;

      id = R.id.ib_actions_text;
      TextView ibActionsText = ViewBindings.findChildViewById(rootView, id);
      if (ibActionsText == null) {
        break missingId;
      }

      id = R.id.ib_beep;
      ImageButton ibBeep = ViewBindings.findChildViewById(rootView, id);
      if (ibBeep == null) {
        break missingId;
      }

      id = R.id.ib_connection;
      ImageButton ibConnection = ViewBindings.findChildViewById(rootView, id);
      if (ibConnection == null) {
        break missingId;
      }

      id = R.id.ib_light;
      ImageButton ibLight = ViewBindings.findChildViewById(rootView, id);
      if (ibLight == null) {
        break missingId;
      }

      id = R.id.ib_logging;
      ImageButton ibLogging = ViewBindings.findChildViewById(rootView, id);
      if (ibLogging == null) {
        break missingId;
      }

      id = R.id.ib_mi_band;
      ImageButton ibMiBand = ViewBindings.findChildViewById(rootView, id);
      if (ibMiBand == null) {
        break missingId;
      }

      // ib_watch is the last of the seven checks. Reaching the constructor below means every child
      // was found.
      id = R.id.ib_watch;
      ImageButton ibWatch = ViewBindings.findChildViewById(rootView, id);
      if (ibWatch == null) {
        break missingId;
      }

      return new NotificationButtonsBinding((LinearLayout) rootView, ibActionsLayout, ibActionsText,
          ibBeep, ibConnection, ibLight, ibLogging, ibMiBand, ibWatch);
    }
    // id still holds the ID assigned just before the failed search. For example, if every view up
    // to ib_light exists but ib_logging does not, the message names ib_logging.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
