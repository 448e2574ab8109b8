/*
 * Binds the seekbar_view_layout layout: a LinearLayout root with a SeekBar, a value label and two
 * text views. The two text views use the platform's own title and summary IDs. Both inflate
 * methods build the tree and delegate to bind, which can also wrap an existing tree. bind resolves
 * the four children in order and throws a NullPointerException naming the first missing ID.
 */
package com.tortevik.wheellog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortevik.wheellog.R;

public final class SeekbarViewLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeekBar seekbar;

  @NonNull
  public final TextView seekbarValue;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  private SeekbarViewLayoutBinding(@NonNull LinearLayout rootView, @NonNull SeekBar seekbar,
      @NonNull TextView seekbarValue, @NonNull TextView summary, @NonNull TextView title) {
    this.rootView = rootView;
    this.seekbar = seekbar;
    this.seekbarValue = seekbarValue;
    this.summary = summary;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SeekbarViewLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SeekbarViewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // addView does the attaching below, not the inflater, so attachToParent set to true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.seekbar_view_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SeekbarViewLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // seekbar and seekbar_value come from the app's resources, while the next two lookups use
      // android.R IDs.
      id = R.id.seekbar;
      SeekBar seekbar = ViewBindings.findChildViewById(rootView, id);
      if (seekbar == null) {
        break missingId;
      }

      id = R.id.seekbar_value;
      TextView seekbarValue = ViewBindings.findChildViewById(rootView, id);
      if (seekbarValue == null) {
        break missingId;
      }

      // summary and title use the framework IDs android.R.id.summary and android.R.id.title, so
      // the layout must declare those platform IDs. If one is missing, getResourceName resolves it
      // to a name in the android package rather than the app's.
      id = android.R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new SeekbarViewLayoutBinding((LinearLayout) rootView, seekbar, seekbarValue, summary,
          title);
    }
    // This line is reached only through a break, with id holding the first of the four IDs that
    // could not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
