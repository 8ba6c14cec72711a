/*
 * Gives typed access to the widget_konor_square layout, which has a FrameLayout root, six
 * ImageViews, one LinearLayout pill and one status TextView. inflate creates the layout and hands
 * its root to bind. bind looks up the eight children by id in a fixed order and builds the binding
 * only when all are found. The first missing child ends the lookups with a NullPointerException
 * naming its id.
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

public final class WidgetKonorSquareBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Holds the root itself, so background and getRoot() return one and the same FrameLayout.
   */
  @NonNull
  public final FrameLayout background;

  @NonNull
  public final ImageView widgetCelestial;

  @NonNull
  public final ImageView widgetDecor;

  @NonNull
  public final ImageView widgetDog;

  @NonNull
  public final ImageView widgetDot;

  @NonNull
  public final ImageView widgetGlow;

  @NonNull
  public final LinearLayout widgetPill;

  @NonNull
  public final ImageView widgetPlanet;

  @NonNull
  public final TextView widgetStatus;

  private WidgetKonorSquareBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout background,
      @NonNull ImageView widgetCelestial, @NonNull ImageView widgetDecor,
      @NonNull ImageView widgetDog, @NonNull ImageView widgetDot, @NonNull ImageView widgetGlow,
      @NonNull LinearLayout widgetPill, @NonNull ImageView widgetPlanet,
      @NonNull TextView widgetStatus) {
    this.rootView = rootView;
    this.background = background;
    this.widgetCelestial = widgetCelestial;
    this.widgetDecor = widgetDecor;
    this.widgetDog = widgetDog;
    this.widgetDot = widgetDot;
    this.widgetGlow = widgetGlow;
    this.widgetPill = widgetPill;
    this.widgetPlanet = widgetPlanet;
    this.widgetStatus = widgetStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetKonorSquareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is inflated with the parent only to get matching layout params, then added to it by
   * addView when attachToParent is true. A null parent works only when attachToParent is false.
   */
  @NonNull
  public static WidgetKonorSquareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_konor_square, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetKonorSquareBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    // id is reassigned before each search, so on a break it still names the failed lookup. The
    // throw below is reachable only through such a break.
    missingId: {
      // No lookup is done for the root, so it can never be the missing view; a root that is not a
      // FrameLayout throws ClassCastException here.
      FrameLayout background = (FrameLayout) rootView;

      id = R.id.widget_celestial;
      ImageView widgetCelestial = ViewBindings.findChildViewById(rootView, id);
      if (widgetCelestial == null) {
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

      // widget_pill is the only lookup typed as LinearLayout. For example, if the five image views
      // before it are found and this one is absent, id stays at R.id.widget_pill and the message
      // ends with its resource name.
      id = R.id.widget_pill;
      LinearLayout widgetPill = ViewBindings.findChildViewById(rootView, id);
      if (widgetPill == null) {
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

      // Reached only after all eight lookups return non-null.
      return new WidgetKonorSquareBinding((FrameLayout) rootView, background, widgetCelestial,
          widgetDecor, widgetDog, widgetDot, widgetGlow, widgetPill, widgetPlanet, widgetStatus);
    }
    // getResourceName converts the numeric id into its readable resource name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
