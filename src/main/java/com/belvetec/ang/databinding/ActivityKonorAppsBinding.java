/*
 * Wraps the views of the activity_konor_apps layout so callers reach them as typed fields instead
 * of looking them up by id. inflate builds the view tree and hands its root to bind. bind can also
 * be called directly on a tree that already exists. bind resolves every required view and only
 * then calls the private constructor, so a returned binding never holds a missing view. The fields
 * are final and set once.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ActivityKonorAppsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAdvanced;

  @NonNull
  public final TextView btnModeAll;

  @NonNull
  public final TextView btnModeSmart;

  @NonNull
  public final TextView btnResetManual;

  @NonNull
  public final LinearLayout cardManual;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ProgressBar progressApps;

  @NonNull
  public final RecyclerView rvApps;

  @NonNull
  public final TextView tvModeHint;

  private ActivityKonorAppsBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAdvanced,
      @NonNull TextView btnModeAll, @NonNull TextView btnModeSmart, @NonNull TextView btnResetManual,
      @NonNull LinearLayout cardManual, @NonNull EditText etSearch, @NonNull ProgressBar progressApps,
      @NonNull RecyclerView rvApps, @NonNull TextView tvModeHint) {
    this.rootView = rootView;
    this.btnAdvanced = btnAdvanced;
    this.btnModeAll = btnModeAll;
    this.btnModeSmart = btnModeSmart;
    this.btnResetManual = btnResetManual;
    this.cardManual = cardManual;
    this.etSearch = etSearch;
    this.progressApps = progressApps;
    this.rvApps = rvApps;
    this.tvModeHint = tvModeHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKonorAppsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, so any layout_
    // attributes on the root are dropped; nothing is attached either.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKonorAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when a parent is given, because then the inflater returns the
    // layout's own root rather than the parent, and that root is what bind needs; the parent only
    // supplies layout params. When attachToParent is true, parent must be non-null or addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_konor_apps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKonorAppsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnAdvanced;
      // The variable's type fixes the generic result type, and the implied cast is checked here,
      // so a view with this id whose class isn't a TextView throws ClassCastException rather than
      // the missing-view error.
      TextView btnAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (btnAdvanced == null) {
        break missingId;
      }

      id = R.id.btnModeAll;
      TextView btnModeAll = ViewBindings.findChildViewById(rootView, id);
      if (btnModeAll == null) {
        break missingId;
      }

      id = R.id.btnModeSmart;
      TextView btnModeSmart = ViewBindings.findChildViewById(rootView, id);
      if (btnModeSmart == null) {
        break missingId;
      }

      id = R.id.btnResetManual;
      TextView btnResetManual = ViewBindings.findChildViewById(rootView, id);
      if (btnResetManual == null) {
        break missingId;
      }

      id = R.id.cardManual;
      LinearLayout cardManual = ViewBindings.findChildViewById(rootView, id);
      if (cardManual == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.progressApps;
      ProgressBar progressApps = ViewBindings.findChildViewById(rootView, id);
      if (progressApps == null) {
        break missingId;
      }

      id = R.id.rvApps;
      RecyclerView rvApps = ViewBindings.findChildViewById(rootView, id);
      if (rvApps == null) {
        break missingId;
      }

      id = R.id.tvModeHint;
      TextView tvModeHint = ViewBindings.findChildViewById(rootView, id);
      if (tvModeHint == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a layout whose top element isn't a LinearLayout passes
      // every lookup above and then fails here with ClassCastException.
      return new ActivityKonorAppsBinding((LinearLayout) rootView, btnAdvanced, btnModeAll,
          btnModeSmart, btnResetManual, cardManual, etSearch, progressApps, rvApps, tvModeHint);
    }
    // Lookups run in field order, so only the first missing view is named: with both etSearch and
    // rvApps absent, the break fires at etSearch and the message carries etSearch's full resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
