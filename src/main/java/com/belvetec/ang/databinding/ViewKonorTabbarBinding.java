/*
 * Binds the view_konor_tabbar layout, whose LinearLayout root contains four tab views, to typed
 * fields. inflate creates the layout and hands its root to bind. bind looks up tabApps, tabHome,
 * tabLocations and tabSupport in that order and throws with the name of the first id it cannot
 * find.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ViewKonorTabbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same object as rootView, since bind assigns the root itself here instead of
   * looking it up by id.
   */
  @NonNull
  public final LinearLayout konorTabbar;

  @NonNull
  public final LinearLayout tabApps;

  @NonNull
  public final LinearLayout tabHome;

  @NonNull
  public final LinearLayout tabLocations;

  @NonNull
  public final LinearLayout tabSupport;

  private ViewKonorTabbarBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout konorTabbar, @NonNull LinearLayout tabApps,
      @NonNull LinearLayout tabHome, @NonNull LinearLayout tabLocations,
      @NonNull LinearLayout tabSupport) {
    this.rootView = rootView;
    this.konorTabbar = konorTabbar;
    this.tabApps = tabApps;
    this.tabHome = tabHome;
    this.tabLocations = tabLocations;
    this.tabSupport = tabSupport;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewKonorTabbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent without attaching, so the layout params come from it, then adds
   * the root only when attachToParent is true. In that case the parent must be non-null.
   */
  @NonNull
  public static ViewKonorTabbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_konor_tabbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewKonorTabbarBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      // Taken from the root without a lookup, so it can never be the missing view; the cast throws
      // ClassCastException if the root is not a LinearLayout.
      LinearLayout konorTabbar = (LinearLayout) rootView;

      // If tabApps and tabHome are found but tabLocations is not, id is left at R.id.tabLocations
      // and that resource name goes into the exception message.
      id = R.id.tabApps;
      LinearLayout tabApps = ViewBindings.findChildViewById(rootView, id);
      if (tabApps == null) {
        break missingId;
      }

      id = R.id.tabHome;
      LinearLayout tabHome = ViewBindings.findChildViewById(rootView, id);
      if (tabHome == null) {
        break missingId;
      }

      id = R.id.tabLocations;
      LinearLayout tabLocations = ViewBindings.findChildViewById(rootView, id);
      if (tabLocations == null) {
        break missingId;
      }

      id = R.id.tabSupport;
      LinearLayout tabSupport = ViewBindings.findChildViewById(rootView, id);
      if (tabSupport == null) {
        break missingId;
      }

      return new ViewKonorTabbarBinding((LinearLayout) rootView, konorTabbar, tabApps, tabHome,
          tabLocations, tabSupport);
    }
    // The numeric id is converted to its readable resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
