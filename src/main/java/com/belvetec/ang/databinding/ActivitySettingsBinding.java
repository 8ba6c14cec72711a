/*
 * Turns the settings screen layout into an object with typed references to its views. inflate
 * builds the view tree from R.layout.activity_settings, can add it to a parent, and then passes it
 * to bind. bind looks up seventeen child views by id and stops with an exception at the first one
 * that is absent. When all are found, the private constructor stores them in final fields, so
 * callers use those fields instead of searching the tree again. getRoot returns the top-level
 * view.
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

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The top-level view of the layout. It is private and reached only through getRoot. It is typed
   * LinearLayout because bind casts the root to that class before constructing.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is set once by the constructor and never reassigned, so a binding always
   * refers to one view tree. Binding a different tree needs a new call to bind.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final LinearLayout itemDns;

  @NonNull
  public final LinearLayout itemFragment;

  @NonNull
  public final LinearLayout itemInstruction;

  @NonNull
  public final LinearLayout itemKillSwitch;

  @NonNull
  public final LinearLayout itemLogout;

  @NonNull
  public final LinearLayout itemPerApp;

  @NonNull
  public final LinearLayout itemReport;

  @NonNull
  public final LinearLayout itemTheme;

  @NonNull
  public final TextView labelAccount;

  @NonNull
  public final TextView tvDnsValue;

  @NonNull
  public final TextView tvFragmentValue;

  @NonNull
  public final TextView tvKillSwitchValue;

  @NonNull
  public final TextView tvLogoutSubtitle;

  @NonNull
  public final TextView tvLogoutTitle;

  @NonNull
  public final TextView tvThemeValue;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private, so instances come only from bind, and bind calls it only after every lookup has
   * returned a non-null view.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull LinearLayout itemDns, @NonNull LinearLayout itemFragment,
      @NonNull LinearLayout itemInstruction, @NonNull LinearLayout itemKillSwitch,
      @NonNull LinearLayout itemLogout, @NonNull LinearLayout itemPerApp,
      @NonNull LinearLayout itemReport, @NonNull LinearLayout itemTheme,
      @NonNull TextView labelAccount, @NonNull TextView tvDnsValue,
      @NonNull TextView tvFragmentValue, @NonNull TextView tvKillSwitchValue,
      @NonNull TextView tvLogoutSubtitle, @NonNull TextView tvLogoutTitle,
      @NonNull TextView tvThemeValue, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.itemDns = itemDns;
    this.itemFragment = itemFragment;
    this.itemInstruction = itemInstruction;
    this.itemKillSwitch = itemKillSwitch;
    this.itemLogout = itemLogout;
    this.itemPerApp = itemPerApp;
    this.itemReport = itemReport;
    this.itemTheme = itemTheme;
    this.labelAccount = labelAccount;
    this.tvDnsValue = tvDnsValue;
    this.tvFragmentValue = tvFragmentValue;
    this.tvKillSwitchValue = tvKillSwitchValue;
    this.tvLogoutSubtitle = tvLogoutSubtitle;
    this.tvLogoutTitle = tvLogoutTitle;
    this.tvThemeValue = tvThemeValue;
    this.tvVersion = tvVersion;
  }

  /**
   * Narrows the View return type declared by ViewBinding to LinearLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment. Because the inflater gets no parent, the root's own
   * layout_* attributes have no parent to turn them into layout params.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater, but with attachToParent false, so the parent only supplies
   * layout params. Attaching, when asked for, happens separately through addView. A true flag
   * needs a non-null parent, because addView is called on it directly.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // addView runs before bind, so if a child view is missing, the root has already been added
      // to the parent when the exception is thrown.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any tree whose root is a LinearLayout holding all seventeen ids, not only trees made
   * by inflate. Lookups run in field order, so the exception names the first missing view. For
   * example, if btnBack is present but itemDns and tvVersion are both absent, the exception
   * reports itemDns.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnBack;
      // ViewBindings.findChildViewById searches the views below rootView, so an id that is on the
      // root itself never satisfies a lookup.
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.itemDns;
      LinearLayout itemDns = ViewBindings.findChildViewById(rootView, id);
      if (itemDns == null) {
        break missingId;
      }

      id = R.id.itemFragment;
      LinearLayout itemFragment = ViewBindings.findChildViewById(rootView, id);
      if (itemFragment == null) {
        break missingId;
      }

      id = R.id.itemInstruction;
      LinearLayout itemInstruction = ViewBindings.findChildViewById(rootView, id);
      if (itemInstruction == null) {
        break missingId;
      }

      id = R.id.itemKillSwitch;
      LinearLayout itemKillSwitch = ViewBindings.findChildViewById(rootView, id);
      if (itemKillSwitch == null) {
        break missingId;
      }

      id = R.id.itemLogout;
      LinearLayout itemLogout = ViewBindings.findChildViewById(rootView, id);
      if (itemLogout == null) {
        break missingId;
      }

      id = R.id.itemPerApp;
      LinearLayout itemPerApp = ViewBindings.findChildViewById(rootView, id);
      if (itemPerApp == null) {
        break missingId;
      }

      id = R.id.itemReport;
      LinearLayout itemReport = ViewBindings.findChildViewById(rootView, id);
      if (itemReport == null) {
        break missingId;
      }

      id = R.id.itemTheme;
      LinearLayout itemTheme = ViewBindings.findChildViewById(rootView, id);
      if (itemTheme == null) {
        break missingId;
      }

      id = R.id.labelAccount;
      TextView labelAccount = ViewBindings.findChildViewById(rootView, id);
      if (labelAccount == null) {
        break missingId;
      }

      id = R.id.tvDnsValue;
      TextView tvDnsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvDnsValue == null) {
        break missingId;
      }

      id = R.id.tvFragmentValue;
      TextView tvFragmentValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFragmentValue == null) {
        break missingId;
      }

      id = R.id.tvKillSwitchValue;
      TextView tvKillSwitchValue = ViewBindings.findChildViewById(rootView, id);
      if (tvKillSwitchValue == null) {
        break missingId;
      }

      id = R.id.tvLogoutSubtitle;
      TextView tvLogoutSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLogoutSubtitle == null) {
        break missingId;
      }

      id = R.id.tvLogoutTitle;
      TextView tvLogoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLogoutTitle == null) {
        break missingId;
      }

      id = R.id.tvThemeValue;
      TextView tvThemeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvThemeValue == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast throws ClassCastException if bind was
      // given a root that is not a LinearLayout.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnBack, itemDns, itemFragment,
          itemInstruction, itemKillSwitch, itemLogout, itemPerApp, itemReport, itemTheme,
          labelAccount, tvDnsValue, tvFragmentValue, tvKillSwitchValue, tvLogoutSubtitle,
          tvLogoutTitle, tvThemeValue, tvVersion);
    }
    // Turns the integer id into its package:id/name form, so a missing tvVersion gives a message
    // ending in id/tvVersion instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning null or a partly filled binding, keeps the rule that
    // every field of a returned binding is non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
