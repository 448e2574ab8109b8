/*
 * Binds the notification_base layout: a RelativeLayout root with an image view and two text views,
 * a message and a title. Both inflate overloads create the views and pass the root to bind, which
 * can also wrap an existing tree. bind looks up icon, text_message and text_title in that order
 * and throws a NullPointerException naming the first that is missing. statusBarLatestEventContent
 * and getRoot refer to the same RelativeLayout.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;

public final class NotificationBaseBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final RelativeLayout statusBarLatestEventContent;

  @NonNull
  public final TextView textMessage;

  @NonNull
  public final TextView textTitle;

  private NotificationBaseBinding(@NonNull RelativeLayout rootView, @NonNull ImageView icon,
      @NonNull RelativeLayout statusBarLatestEventContent, @NonNull TextView textMessage,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.icon = icon;
    this.statusBarLatestEventContent = statusBarLatestEventContent;
    this.textMessage = textMessage;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationBaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by addView instead of the inflater. Passing true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.notification_base, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationBaseBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Setting id before each search lets the shared failure path below report exactly which view
      // was not found.
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // The root is cast rather than searched for. The cast fails with ClassCastException if
      // rootView is not a RelativeLayout, but only after icon has been found.
      RelativeLayout statusBarLatestEventContent = (RelativeLayout) rootView;

      id = R.id.text_message;
      TextView textMessage = ViewBindings.findChildViewById(rootView, id);
      if (textMessage == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new NotificationBaseBinding((RelativeLayout) rootView, icon,
          statusBarLatestEventContent, textMessage, textTitle);
    }
    // This line is reached only by a break. If icon and text_message exist but text_title does
    // not, id is text_title and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
