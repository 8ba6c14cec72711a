/*
 * Turns the item_location card layout into an object with typed references to its views. inflate
 * builds the tree from R.layout.item_location, optionally attaches it, and passes it to bind. bind
 * requires an ImageView and four TextViews and throws naming the first missing id. The found views
 * are stored in final public fields, and getRoot returns the MaterialCardView root.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.belvetec.ang.R;

public final class ItemLocationBinding implements ViewBinding {
  /**
   * Unlike the LinearLayout or FrameLayout roots of the other row layouts, this root is a
   * MaterialCardView, so card properties can be set through getRoot without a cast.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivSelected;

  @NonNull
  public final TextView tvDetail;

  @NonNull
  public final TextView tvFlag;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPing;

  private ItemLocationBinding(@NonNull MaterialCardView rootView, @NonNull ImageView ivSelected,
      @NonNull TextView tvDetail, @NonNull TextView tvFlag, @NonNull TextView tvName,
      @NonNull TextView tvPing) {
    this.rootView = rootView;
    this.ivSelected = ivSelected;
    this.tvDetail = tvDetail;
    this.tvFlag = tvFlag;
    this.tvName = tvName;
    this.tvPing = tvPing;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params but the inflater never attaches. attachToParent true
    // triggers addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks ivSelected, tvDetail, tvFlag, tvName, tvPing in order. If ivSelected is missing, no
   * further lookup runs and the message names ivSelected.
   */
  @NonNull
  public static ItemLocationBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ivSelected;
      ImageView ivSelected = ViewBindings.findChildViewById(rootView, id);
      if (ivSelected == null) {
        break missingId;
      }

      id = R.id.tvDetail;
      TextView tvDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvDetail == null) {
        break missingId;
      }

      id = R.id.tvFlag;
      TextView tvFlag = ViewBindings.findChildViewById(rootView, id);
      if (tvFlag == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvPing;
      TextView tvPing = ViewBindings.findChildViewById(rootView, id);
      if (tvPing == null) {
        break missingId;
      }

      // Reached only when all five views were found. The cast requires the passed root to be a
      // MaterialCardView, so a tree inflated from another layout fails here.
      return new ItemLocationBinding((MaterialCardView) rootView, ivSelected, tvDetail, tvFlag,
          tvName, tvPing);
    }
    // Maps the integer id of the missing view to its resource name for a readable exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
