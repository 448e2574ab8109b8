/*
 * Binds the privacy_policy layout: a LinearLayout root with two check boxes, two buttons and two
 * text views. Both inflate overloads build the view tree and delegate to bind, which can also wrap
 * a tree the caller already has. bind resolves the six children in a fixed order and throws a
 * NullPointerException naming the first missing ID, so a returned binding always has every field
 * set. Unlike several sibling layouts, no field here refers back to the root; the root is
 * available only through getRoot.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;

public final class PrivacyPolicyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox agreeWithMetrica;

  @NonNull
  public final CheckBox agreeWithPolicy;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button okButton;

  @NonNull
  public final TextView policyLinks;

  @NonNull
  public final TextView policyTitle;

  private PrivacyPolicyBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox agreeWithMetrica, @NonNull CheckBox agreeWithPolicy,
      @NonNull Button btnCancel, @NonNull Button okButton, @NonNull TextView policyLinks,
      @NonNull TextView policyTitle) {
    this.rootView = rootView;
    this.agreeWithMetrica = agreeWithMetrica;
    this.agreeWithPolicy = agreeWithPolicy;
    this.btnCancel = btnCancel;
    this.okButton = okButton;
    this.policyLinks = policyLinks;
    this.policyTitle = policyTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a root that is not attached to any container and has no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for layout params. Attaching is done by addView when
    // requested, so attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivacyPolicyBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order agree_with_metrica, agree_with_policy, btn_cancel, ok_button,
    // policy_links, policy_title. If several views are missing, only the earliest in this order is
    // reported.
    missingId: {
      id = R.id.agree_with_metrica;
      CheckBox agreeWithMetrica = ViewBindings.findChildViewById(rootView, id);
      if (agreeWithMetrica == null) {
        break missingId;
      }

      id = R.id.agree_with_policy;
      CheckBox agreeWithPolicy = ViewBindings.findChildViewById(rootView, id);
      if (agreeWithPolicy == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.ok_button;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.policy_links;
      TextView policyLinks = ViewBindings.findChildViewById(rootView, id);
      if (policyLinks == null) {
        break missingId;
      }

      id = R.id.policy_title;
      TextView policyTitle = ViewBindings.findChildViewById(rootView, id);
      if (policyTitle == null) {
        break missingId;
      }

      // The root is cast only here, after all six lookups succeed. A wrong root type therefore
      // surfaces as ClassCastException only when every child exists.
      return new PrivacyPolicyBinding((LinearLayout) rootView, agreeWithMetrica, agreeWithPolicy,
          btnCancel, okButton, policyLinks, policyTitle);
    }
    // This line is reached only by a break. id is the ID assigned just before the failed search,
    // and getResourceName turns it into a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
