/*
 * Gives typed access to the widget_konor_row layout, which has a FrameLayout root and eleven child
 * views: one LinearLayout, seven ImageViews and three TextViews. Both inflate overloads create the
 * layout and pass its root to bind. bind finds every child by id in a fixed order and constructs
 * the binding only when all are present. A missing child stops the lookups and raises a
 * NullPointerException naming that id.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

/**
 * Instances exist only through bind, so every field is non-null for the life of the binding.
 */
public final class WidgetKonorRowBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same object as rootView, because bind assigns the root directly rather than searching for an
   * id.
   */
  @NonNull
  public final FrameLayout background;

  @NonNull
  public final LinearLayout widgetChip;

  @NonNull
  public final ImageView widgetChipChevron;

  @NonNull
  public final TextView widgetChipText;

  @NonNull
  public final ImageView widgetDecor;

  @NonNull
  public final ImageView widgetDog;

  @NonNull
  public final ImageView widgetDot;

  @NonNull
  public final ImageView widgetGlow;

  @NonNull
  public final ImageView widgetPlanet;

  @NonNull
  public final TextView widgetStatus;

  @NonNull
  public final TextView widgetTitle;

  @NonNull
  public final ImageView widgetTitleImage;

  private WidgetKonorRowBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout background,
      @NonNull LinearLayout widgetChip, @NonNull ImageView widgetChipChevron,
      @NonNull TextView widgetChipText, @NonNull ImageView widgetDecor,
      @NonNull ImageView widgetDog, @NonNull ImageView widgetDot, @NonNull ImageView widgetGlow,
      @NonNull ImageView widgetPlanet, @NonNull TextView widgetStatus,
      @NonNull TextView widgetTitle, @NonNull ImageView widgetTitleImage) {
    this.rootView = rootView;
    this.background = background;
    this.widgetChip = widgetChip;
    this.widgetChipChevron = widgetChipChevron;
    this.widgetChipText = widgetChipText;
    this.widgetDecor = widgetDecor;
    this.widgetDog = widgetDog;
    this.widgetDot = widgetDot;
    this.widgetGlow = widgetGlow;
    this.widgetPlanet = widgetPlanet;
    this.widgetStatus = widgetStatus;
    this.widgetTitle = widgetTitle;
    this.widgetTitleImage = widgetTitleImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetKonorRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent as true needs a non-null parent, because addView is called on it directly.
   * Inflating with attach set to false keeps the returned view as the row root, which bind
   * expects.
   */
  @NonNull
  public static WidgetKonorRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_konor_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a FrameLayout root holding all eleven ids; bind inflates nothing itself.
   */
  @NonNull
  public static WidgetKonorRowBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    // Every lookup writes id before searching, so a break leaves id naming the view that was not
    // found. Falling out of this block is the only way to reach the throw.
    missingId: {
      // Cast without a lookup, so it is never reported missing; a root of another type fails here
      // with ClassCastException.
      FrameLayout background = (FrameLayout) rootView;

      // Lookup order decides what is reported. With widget_chip present and widget_chip_chevron
      // absent, the block exits with id equal to R.id.widget_chip_chevron, even if later views are
      // also absent.
      id = R.id.widget_chip;
      LinearLayout widgetChip = ViewBindings.findChildViewById(rootView, id);
      if (widgetChip == null) {
        break missingId;
      }

      id = R.id.widget_chip_chevron;
      ImageView widgetChipChevron = ViewBindings.findChildViewById(rootView, id);
      if (widgetChipChevron == null) {
        break missingId;
      }

      id = R.id.widget_chip_text;
      // A view found under this id that is not a TextView fails at this assignment with
      // ClassCastException, not with the missing-view exception.
      TextView widgetChipText = ViewBindings.findChildViewById(rootView, id);
      if (widgetChipText == null) {
        break missingId;
      }

      id = R.id.widget_decor;
      ImageView widgetDecor = ViewBindings.findChildViewById(rootView, id);
      if (widgetDecor == null) {
        break missingId;
      }

      id = R.id.widget_dog;
      ImageView widgetDog = ViewBindings.findChildViewById(rootView, id);
      if (widgetDog == null) {
        break missingId;
      }

      id = R.id.widget_dot;
      ImageView widgetDot = ViewBindings.findChildViewById(rootView, id);
      if (widgetDot == null) {
        break missingId;
      }

      id = R.id.widget_glow;
      ImageView widgetGlow = ViewBindings.findChildViewById(rootView, id);
      if (widgetGlow == null) {
        break missingId;
      }

      id = R.id.widget_planet;
      ImageView widgetPlanet = ViewBindings.findChildViewById(rootView, id);
      if (widgetPlanet == null) {
        break missingId;
      }

      id = R.id.widget_status;
      TextView widgetStatus = ViewBindings.findChildViewById(rootView, id);
      if (widgetStatus == null) {
        break missingId;
      }

      id = R.id.widget_title;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      id = R.id.widget_title_image;
      ImageView widgetTitleImage = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitleImage == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeed; rootView is passed twice, once as the root
      // and once as background.
      return new WidgetKonorRowBinding((FrameLayout) rootView, background, widgetChip,
          widgetChipChevron, widgetChipText, widgetDecor, widgetDog, widgetDot, widgetGlow,
          widgetPlanet, widgetStatus, widgetTitle, widgetTitleImage);
    }
    // The numeric id becomes its full resource name, so the message identifies the view in
    // readable form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
