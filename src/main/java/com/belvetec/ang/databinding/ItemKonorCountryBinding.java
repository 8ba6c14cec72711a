/*
 * Turns the item_konor_country row layout into an object with typed references to its views.
 * inflate builds the tree, can attach it to a parent, and passes it to bind. bind requires a
 * nested LinearLayout and four TextViews, and fails on the first that is absent. The found views
 * become final public fields, so adapter-side code can set them directly. getRoot returns the
 * LinearLayout root.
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

import com.belvetec.ang.R;

public final class ItemKonorCountryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A LinearLayout nested inside the root, not the root itself. findChildViewById searches below
   * rootView, so it would not match the root even if the ids were the same.
   */
  @NonNull
  public final LinearLayout layoutPaws;

  @NonNull
  public final TextView tvCountry;

  @NonNull
  public final TextView tvFlag;

  @NonNull
  public final TextView tvNote;

  @NonNull
  public final TextView tvPing;

  private ItemKonorCountryBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutPaws, @NonNull TextView tvCountry, @NonNull TextView tvFlag,
      @NonNull TextView tvNote, @NonNull TextView tvPing) {
    this.rootView = rootView;
    this.layoutPaws = layoutPaws;
    this.tvCountry = tvCountry;
    this.tvFlag = tvFlag;
    this.tvNote = tvNote;
    this.tvPing = tvPing;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKonorCountryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKonorCountryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with the parent for layout params only. The manual addView happens only when
    // attachToParent is true, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.item_konor_country, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups go layoutPaws, tvCountry, tvFlag, tvNote, tvPing. With tvFlag and tvPing both absent,
   * the message names tvFlag, because the block is left at the first failure.
   */
  @NonNull
  public static ItemKonorCountryBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.layoutPaws;
      LinearLayout layoutPaws = ViewBindings.findChildViewById(rootView, id);
      if (layoutPaws == null) {
        break missingId;
      }

      id = R.id.tvCountry;
      TextView tvCountry = ViewBindings.findChildViewById(rootView, id);
      if (tvCountry == null) {
        break missingId;
      }

      id = R.id.tvFlag;
      TextView tvFlag = ViewBindings.findChildViewById(rootView, id);
      if (tvFlag == null) {
        break missingId;
      }

      id = R.id.tvNote;
      TextView tvNote = ViewBindings.findChildViewById(rootView, id);
      if (tvNote == null) {
        break missingId;
      }

      id = R.id.tvPing;
      TextView tvPing = ViewBindings.findChildViewById(rootView, id);
      if (tvPing == null) {
        break missingId;
      }

      // Reached only if every lookup succeeded. The root must be a LinearLayout or the cast
      // throws.
      return new ItemKonorCountryBinding((LinearLayout) rootView, layoutPaws, tvCountry, tvFlag,
          tvNote, tvPing);
    }
    // The resource name of the first missing id makes the message readable, for example
    // package:id/tvNote.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
