/*
 * Gives typed access to the six required views of the activity_locations layout and to its
 * LinearLayout root. inflate builds the tree and hands its root to bind. bind looks each view up
 * by id among the root's descendants and creates the binding only when every lookup succeeds.
 * Fields are final and set once.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ActivityLocationsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cardAuto;

  /**
   * Typed as plain View, so any widget class with this id passes the cast in bind; callers get
   * only View methods on it.
   */
  @NonNull
  public final View dotChecking;

  @NonNull
  public final ImageView ivAutoCheck;

  @NonNull
  public final RecyclerView rvLocations;

  @NonNull
  public final TextView tvAutoSub;

  @NonNull
  public final TextView tvChecking;

  private ActivityLocationsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout cardAuto, @NonNull View dotChecking, @NonNull ImageView ivAutoCheck,
      @NonNull RecyclerView rvLocations, @NonNull TextView tvAutoSub,
      @NonNull TextView tvChecking) {
    this.rootView = rootView;
    this.cardAuto = cardAuto;
    this.dotChecking = dotChecking;
    this.ivAutoCheck = ivAutoCheck;
    this.rvLocations = rvLocations;
    this.tvAutoSub = tvAutoSub;
    this.tvChecking = tvChecking;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocationsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params are created for the root, and the view is left unattached
    // for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout's root rather than the parent,
    // which keeps bind working on the right view; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_locations, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocationsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.cardAuto;
      LinearLayout cardAuto = ViewBindings.findChildViewById(rootView, id);
      if (cardAuto == null) {
        break missingId;
      }

      id = R.id.dotChecking;
      // Unlike the other lookups, this one can't fail on type, since every view is a View; only a
      // missing id breaks out here.
      View dotChecking = ViewBindings.findChildViewById(rootView, id);
      if (dotChecking == null) {
        break missingId;
      }

      id = R.id.ivAutoCheck;
      ImageView ivAutoCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivAutoCheck == null) {
        break missingId;
      }

      id = R.id.rvLocations;
      RecyclerView rvLocations = ViewBindings.findChildViewById(rootView, id);
      if (rvLocations == null) {
        break missingId;
      }

      id = R.id.tvAutoSub;
      TextView tvAutoSub = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoSub == null) {
        break missingId;
      }

      id = R.id.tvChecking;
      TextView tvChecking = ViewBindings.findChildViewById(rootView, id);
      if (tvChecking == null) {
        break missingId;
      }

      // A root that isn't a LinearLayout clears all six lookups and throws ClassCastException on
      // this cast.
      return new ActivityLocationsBinding((LinearLayout) rootView, cardAuto, dotChecking,
          ivAutoCheck, rvLocations, tvAutoSub, tvChecking);
    }
    // When several views are missing, only the first in lookup order is reported: without
    // ivAutoCheck and tvChecking, the message names ivAutoCheck.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
