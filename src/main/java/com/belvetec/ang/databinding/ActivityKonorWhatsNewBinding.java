/*
 * Holds the three required views of the activity_konor_whats_new layout, a MaterialButton, a
 * LinearLayout container and a TextView, under a LinearLayout root. Instances come from bind,
 * called directly or through inflate, and only once every view has been found.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.belvetec.ang.R;

public final class ActivityKonorWhatsNewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed MaterialButton, so the view with this id must be that class or a subclass for the cast
   * in bind to pass.
   */
  @NonNull
  public final MaterialButton btnGo;

  @NonNull
  public final LinearLayout listNews;

  @NonNull
  public final TextView tvVersion;

  private ActivityKonorWhatsNewBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnGo, @NonNull LinearLayout listNews, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnGo = btnGo;
    this.listNews = listNews;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKonorWhatsNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKonorWhatsNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the returned view is the layout root that bind needs;
    // attaching happens by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_konor_whats_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKonorWhatsNewBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnGo;
      MaterialButton btnGo = ViewBindings.findChildViewById(rootView, id);
      if (btnGo == null) {
        break missingId;
      }

      id = R.id.listNews;
      LinearLayout listNews = ViewBindings.findChildViewById(rootView, id);
      if (listNews == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Casting the root is its only type check; a root of another class clears all three lookups
      // and throws ClassCastException here.
      return new ActivityKonorWhatsNewBinding((LinearLayout) rootView, btnGo, listNews, tvVersion);
    }
    // The id left from the failed step picks the message: if btnGo exists but listNews does not,
    // the error names listNews and tvVersion is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
