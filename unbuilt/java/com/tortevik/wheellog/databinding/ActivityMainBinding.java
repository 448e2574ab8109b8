/*
 * Holds typed references to the views of the activity_main layout, so callers use fields instead
 * of repeated lookups. You get a binding in one of two ways: inflate builds the layout and hands
 * the new root to bind, or you call bind directly on a tree that already exists. bind resolves
 * each required child by resource id in a fixed order. It either builds the binding with all
 * thirteen references or throws on the first id it cannot find. Every field is final and set once
 * in the private constructor, so a binding never changes after it is built.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.tortevik.wheellog.R;

import me.relex.circleindicator.CircleIndicator3;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot(). bind casts the view it receives to
   * FrameLayout, so a root of any other type fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView alarmOffer;

  @NonNull
  public final LinearLayout contentColumn;

  @NonNull
  public final CircleIndicator3 indicator;

  @NonNull
  public final FrameLayout leftPane;

  /**
   * Same object as rootView. bind takes it from the root itself rather than by a child lookup.
   */
  @NonNull
  public final FrameLayout mainView;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final LinearLayout panes;

  @NonNull
  public final ComposeView pipView;

  @NonNull
  public final FrameLayout rightPane;

  @NonNull
  public final TextView serverStatus;

  @NonNull
  public final ComposeView settingsView;

  @NonNull
  public final TextClock textClock;

  @NonNull
  public final Toolbar toolbar;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView alarmOffer,
      @NonNull LinearLayout contentColumn, @NonNull CircleIndicator3 indicator,
      @NonNull FrameLayout leftPane, @NonNull FrameLayout mainView, @NonNull ViewPager2 pager,
      @NonNull LinearLayout panes, @NonNull ComposeView pipView, @NonNull FrameLayout rightPane,
      @NonNull TextView serverStatus, @NonNull ComposeView settingsView,
      @NonNull TextClock textClock, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.alarmOffer = alarmOffer;
    this.contentColumn = contentColumn;
    this.indicator = indicator;
    this.leftPane = leftPane;
    this.mainView = mainView;
    this.pager = pager;
    this.panes = panes;
    this.pipView = pipView;
    this.rightPane = rightPane;
    this.serverStatus = serverStatus;
    this.settingsView = settingsView;
    this.textClock = textClock;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach. The caller must add getRoot() to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation is always told not to attach, even when attachToParent is true. The parent is
    // passed only so the root gets layout params that suit it; attaching is done by hand below. If
    // attachToParent is true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id is always set to the id about to be looked up. When a lookup fails and control breaks out
    // of the labeled block, id still names the view that was missing.
    int id;
    // Any lookup that returns null breaks out of this block. The return inside runs only when all
    // lookups succeed, so the code after the block runs only on failure.
    missingId: {
      id = R.id.alarmOffer;
      TextView alarmOffer = ViewBindings.findChildViewById(rootView, id);
      if (alarmOffer == null) {
        break missingId;
      }

      id = R.id.content_column;
      LinearLayout contentColumn = ViewBindings.findChildViewById(rootView, id);
      if (contentColumn == null) {
        break missingId;
      }

      id = R.id.indicator;
      CircleIndicator3 indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.leftPane;
      FrameLayout leftPane = ViewBindings.findChildViewById(rootView, id);
      if (leftPane == null) {
        break missingId;
      }

      // mainView is the root itself, so it is cast rather than looked up. id is not changed here,
      // and the next lookup overwrites it.
      FrameLayout mainView = (FrameLayout) rootView;

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.panes;
      LinearLayout panes = ViewBindings.findChildViewById(rootView, id);
      if (panes == null) {
        break missingId;
      }

      id = R.id.pip_view;
      ComposeView pipView = ViewBindings.findChildViewById(rootView, id);
      if (pipView == null) {
        break missingId;
      }

      id = R.id.rightPane;
      FrameLayout rightPane = ViewBindings.findChildViewById(rootView, id);
      if (rightPane == null) {
        break missingId;
      }

      id = R.id.serverStatus;
      TextView serverStatus = ViewBindings.findChildViewById(rootView, id);
      if (serverStatus == null) {
        break missingId;
      }

      id = R.id.settings_view;
      ComposeView settingsView = ViewBindings.findChildViewById(rootView, id);
      if (settingsView == null) {
        break missingId;
      }

      id = R.id.textClock;
      TextClock textClock = ViewBindings.findChildViewById(rootView, id);
      if (textClock == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, alarmOffer, contentColumn, indicator,
          leftPane, mainView, pager, panes, pipView, rightPane, serverStatus, settingsView,
          textClock, toolbar);
    }
    // Example: if pager is absent, the four lookups before it succeed and id still equals
    // R.id.pager. The message then ends with that id's full resource name in package:id/entry
    // form, and the exception type is NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
