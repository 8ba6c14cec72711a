/*
 * Turns the item_konor_app row layout into an object with typed references to its views. inflate
 * builds the tree and can attach it to a parent; bind then requires four child views: an image, a
 * switch and two text views. It throws naming the first one that is absent. The found views are
 * kept in final public fields, and getRoot returns the LinearLayout root.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ItemKonorAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivIcon;

  /**
   * Held as SwitchCompat. A plain Switch under this id would fail the cast at the assignment in
   * bind.
   */
  @NonNull
  public final SwitchCompat swApp;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvState;

  private ItemKonorAppBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivIcon,
      @NonNull SwitchCompat swApp, @NonNull TextView tvName, @NonNull TextView tvState) {
    this.rootView = rootView;
    this.ivIcon = ivIcon;
    this.swApp = swApp;
    this.tvName = tvName;
    this.tvState = tvState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKonorAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKonorAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params. Adding to it is a separate step, done when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_konor_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks ivIcon, swApp, tvName and tvState in that order. If only tvState is missing, the first
   * three lookups pass and the message names tvState.
   */
  @NonNull
  public static ItemKonorAppBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.swApp;
      SwitchCompat swApp = ViewBindings.findChildViewById(rootView, id);
      if (swApp == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvState;
      TextView tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
        break missingId;
      }

      // Reached only with all four views found. The cast requires the root to be a LinearLayout.
      return new ItemKonorAppBinding((LinearLayout) rootView, ivIcon, swApp, tvName, tvState);
    }
    // Converts the id of the missing view into its package:id/name form for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
