/*
 * Holds typed references to the views of the activity_consumer_main layout, so callers need no id
 * lookups of their own. A caller either inflates the layout with one of the two inflate methods,
 * both of which end in bind, or passes an already inflated view tree to bind directly. bind looks
 * up every required child by id in a fixed order. Only when all of them are found does it call the
 * private constructor, which stores them in public final fields. The first missing id aborts
 * binding with a NullPointerException that names it, and a finished binding holds no state beyond
 * these references.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.belvetec.ang.R;
import com.belvetec.ang.ui.consumer.KonorWorldView;

/**
 * Instances come only from inflate or bind, because the constructor is private, so every field of
 * a finished binding points at a view that was actually found.
 */
public final class ActivityConsumerMainBinding implements ViewBinding {
  /**
   * The outermost view of the layout, the same object bind received and cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomStack;

  @NonNull
  public final MaterialButton btnAuthCheck;

  @NonNull
  public final MaterialButton btnBuySubscription;

  @NonNull
  public final FrameLayout btnConnect;

  @NonNull
  public final MaterialButton btnEmailLogin;

  @NonNull
  public final TextView btnGuest;

  @NonNull
  public final TextView btnInstruction;

  @NonNull
  public final Button btnRefreshSub;

  @NonNull
  public final TextView btnSettings;

  @NonNull
  public final MaterialButton btnTelegramLogin;

  @NonNull
  public final LinearLayout cardBuyOrRenew;

  @NonNull
  public final LinearLayout cardLocation;

  @NonNull
  public final LinearLayout cardNoSub;

  @NonNull
  public final LinearLayout cardSubInfo;

  @NonNull
  public final LinearLayout cardTraffic;

  @NonNull
  public final LinearLayout chipToday;

  @NonNull
  public final ImageView ivConnectIcon;

  @NonNull
  public final ImageView ivLocationChevron;

  @NonNull
  public final LinearLayout layoutAuthWaiting;

  @NonNull
  public final LinearLayout layoutRoot;

  @NonNull
  public final LinearLayout layoutServerList;

  @NonNull
  public final LinearLayout layoutSpeed;

  @NonNull
  public final FrameLayout leashKnob;

  @NonNull
  public final LinearLayout legacyHidden;

  @NonNull
  public final ProgressBar pbTraffic;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar progressConnecting;

  /**
   * Refers to the same FrameLayout as rootView, because bind takes it from the root by cast
   * instead of by id lookup.
   */
  @NonNull
  public final FrameLayout rootMain;

  @NonNull
  public final LinearLayout rowLocation;

  @NonNull
  public final TextView tvBrand;

  @NonNull
  public final TextView tvConnectLabel;

  @NonNull
  public final TextView tvLocationFlag;

  @NonNull
  public final TextView tvLocationHint;

  @NonNull
  public final TextView tvLocationName;

  @NonNull
  public final TextView tvNoSubMessage;

  @NonNull
  public final TextView tvSpeedDown;

  @NonNull
  public final TextView tvSpeedUp;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubExpiry;

  @NonNull
  public final TextView tvTimer;

  @NonNull
  public final TextView tvTodayValue;

  @NonNull
  public final TextView tvTrafficInfo;

  @NonNull
  public final TextView tvWorldChip;

  @NonNull
  public final TextView tvWorldSub;

  @NonNull
  public final TextView tvWorldTitle;

  @NonNull
  public final View viewConnectRing;

  @NonNull
  public final LinearLayout worldHeader;

  @NonNull
  public final KonorWorldView worldView;

  private ActivityConsumerMainBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottomStack, @NonNull MaterialButton btnAuthCheck,
      @NonNull MaterialButton btnBuySubscription, @NonNull FrameLayout btnConnect,
      @NonNull MaterialButton btnEmailLogin, @NonNull TextView btnGuest,
      @NonNull TextView btnInstruction, @NonNull Button btnRefreshSub,
      @NonNull TextView btnSettings, @NonNull MaterialButton btnTelegramLogin,
      @NonNull LinearLayout cardBuyOrRenew, @NonNull LinearLayout cardLocation,
      @NonNull LinearLayout cardNoSub, @NonNull LinearLayout cardSubInfo,
      @NonNull LinearLayout cardTraffic, @NonNull LinearLayout chipToday,
      @NonNull ImageView ivConnectIcon, @NonNull ImageView ivLocationChevron,
      @NonNull LinearLayout layoutAuthWaiting, @NonNull LinearLayout layoutRoot,
      @NonNull LinearLayout layoutServerList, @NonNull LinearLayout layoutSpeed,
      @NonNull FrameLayout leashKnob, @NonNull LinearLayout legacyHidden,
      @NonNull ProgressBar pbTraffic, @NonNull ProgressBar progressBar,
      @NonNull ProgressBar progressConnecting, @NonNull FrameLayout rootMain,
      @NonNull LinearLayout rowLocation, @NonNull TextView tvBrand,
      @NonNull TextView tvConnectLabel, @NonNull TextView tvLocationFlag,
      @NonNull TextView tvLocationHint, @NonNull TextView tvLocationName,
      @NonNull TextView tvNoSubMessage, @NonNull TextView tvSpeedDown, @NonNull TextView tvSpeedUp,
      @NonNull TextView tvStatus, @NonNull TextView tvSubExpiry, @NonNull TextView tvTimer,
      @NonNull TextView tvTodayValue, @NonNull TextView tvTrafficInfo,
      @NonNull TextView tvWorldChip, @NonNull TextView tvWorldSub, @NonNull TextView tvWorldTitle,
      @NonNull View viewConnectRing, @NonNull LinearLayout worldHeader,
      @NonNull KonorWorldView worldView) {
    this.rootView = rootView;
    this.bottomStack = bottomStack;
    this.btnAuthCheck = btnAuthCheck;
    this.btnBuySubscription = btnBuySubscription;
    this.btnConnect = btnConnect;
    this.btnEmailLogin = btnEmailLogin;
    this.btnGuest = btnGuest;
    this.btnInstruction = btnInstruction;
    this.btnRefreshSub = btnRefreshSub;
    this.btnSettings = btnSettings;
    this.btnTelegramLogin = btnTelegramLogin;
    this.cardBuyOrRenew = cardBuyOrRenew;
    this.cardLocation = cardLocation;
    this.cardNoSub = cardNoSub;
    this.cardSubInfo = cardSubInfo;
    this.cardTraffic = cardTraffic;
    this.chipToday = chipToday;
    this.ivConnectIcon = ivConnectIcon;
    this.ivLocationChevron = ivLocationChevron;
    this.layoutAuthWaiting = layoutAuthWaiting;
    this.layoutRoot = layoutRoot;
    this.layoutServerList = layoutServerList;
    this.layoutSpeed = layoutSpeed;
    this.leashKnob = leashKnob;
    this.legacyHidden = legacyHidden;
    this.pbTraffic = pbTraffic;
    this.progressBar = progressBar;
    this.progressConnecting = progressConnecting;
    this.rootMain = rootMain;
    this.rowLocation = rowLocation;
    this.tvBrand = tvBrand;
    this.tvConnectLabel = tvConnectLabel;
    this.tvLocationFlag = tvLocationFlag;
    this.tvLocationHint = tvLocationHint;
    this.tvLocationName = tvLocationName;
    this.tvNoSubMessage = tvNoSubMessage;
    this.tvSpeedDown = tvSpeedDown;
    this.tvSpeedUp = tvSpeedUp;
    this.tvStatus = tvStatus;
    this.tvSubExpiry = tvSubExpiry;
    this.tvTimer = tvTimer;
    this.tvTodayValue = tvTodayValue;
    this.tvTrafficInfo = tvTrafficInfo;
    this.tvWorldChip = tvWorldChip;
    this.tvWorldSub = tvWorldSub;
    this.tvWorldTitle = tvWorldTitle;
    this.viewConnectRing = viewConnectRing;
    this.worldHeader = worldHeader;
    this.worldView = worldView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Meets the ViewBinding contract by returning the top of the bound tree, the one view a caller
    // attaches to a window or a parent.
    return rootView;
  }

  @NonNull
  public static ActivityConsumerMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the new tree stays detached and its root gets no layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConsumerMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while telling the inflater not to attach lets it build the root's layout
    // params from the parent's type. The attach is then done by hand below, so the parent receives
    // the view once.
    View root = inflater.inflate(R.layout.activity_consumer_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if a view is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityConsumerMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Every exit from this block other than the return is a break, so reaching the lines after it
    // means id holds the lookup that failed.
    missingId: {
      id = R.id.bottomStack;
      LinearLayout bottomStack = ViewBindings.findChildViewById(rootView, id);
      if (bottomStack == null) {
        break missingId;
      }

      id = R.id.btnAuthCheck;
      MaterialButton btnAuthCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnAuthCheck == null) {
        break missingId;
      }

      id = R.id.btnBuySubscription;
      MaterialButton btnBuySubscription = ViewBindings.findChildViewById(rootView, id);
      if (btnBuySubscription == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      FrameLayout btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnEmailLogin;
      MaterialButton btnEmailLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnEmailLogin == null) {
        break missingId;
      }

      id = R.id.btnGuest;
      TextView btnGuest = ViewBindings.findChildViewById(rootView, id);
      if (btnGuest == null) {
        break missingId;
      }

      id = R.id.btnInstruction;
      TextView btnInstruction = ViewBindings.findChildViewById(rootView, id);
      if (btnInstruction == null) {
        break missingId;
      }

      id = R.id.btnRefreshSub;
      Button btnRefreshSub = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshSub == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      TextView btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnTelegramLogin;
      MaterialButton btnTelegramLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnTelegramLogin == null) {
        break missingId;
      }

      id = R.id.cardBuyOrRenew;
      LinearLayout cardBuyOrRenew = ViewBindings.findChildViewById(rootView, id);
      if (cardBuyOrRenew == null) {
        break missingId;
      }

      id = R.id.cardLocation;
      LinearLayout cardLocation = ViewBindings.findChildViewById(rootView, id);
      if (cardLocation == null) {
        break missingId;
      }

      id = R.id.cardNoSub;
      LinearLayout cardNoSub = ViewBindings.findChildViewById(rootView, id);
      if (cardNoSub == null) {
        break missingId;
      }

      id = R.id.cardSubInfo;
      LinearLayout cardSubInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardSubInfo == null) {
        break missingId;
      }

      id = R.id.cardTraffic;
      LinearLayout cardTraffic = ViewBindings.findChildViewById(rootView, id);
      if (cardTraffic == null) {
        break missingId;
      }

      id = R.id.chipToday;
      LinearLayout chipToday = ViewBindings.findChildViewById(rootView, id);
      if (chipToday == null) {
        break missingId;
      }

      id = R.id.ivConnectIcon;
      ImageView ivConnectIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivConnectIcon == null) {
        break missingId;
      }

      id = R.id.ivLocationChevron;
      ImageView ivLocationChevron = ViewBindings.findChildViewById(rootView, id);
      if (ivLocationChevron == null) {
        break missingId;
      }

      id = R.id.layoutAuthWaiting;
      LinearLayout layoutAuthWaiting = ViewBindings.findChildViewById(rootView, id);
      if (layoutAuthWaiting == null) {
        break missingId;
      }

      id = R.id.layoutRoot;
      LinearLayout layoutRoot = ViewBindings.findChildViewById(rootView, id);
      if (layoutRoot == null) {
        break missingId;
      }

      id = R.id.layoutServerList;
      LinearLayout layoutServerList = ViewBindings.findChildViewById(rootView, id);
      if (layoutServerList == null) {
        break missingId;
      }

      id = R.id.layoutSpeed;
      LinearLayout layoutSpeed = ViewBindings.findChildViewById(rootView, id);
      if (layoutSpeed == null) {
        break missingId;
      }

      id = R.id.leashKnob;
      FrameLayout leashKnob = ViewBindings.findChildViewById(rootView, id);
      if (leashKnob == null) {
        break missingId;
      }

      id = R.id.legacyHidden;
      LinearLayout legacyHidden = ViewBindings.findChildViewById(rootView, id);
      if (legacyHidden == null) {
        break missingId;
      }

      id = R.id.pbTraffic;
      ProgressBar pbTraffic = ViewBindings.findChildViewById(rootView, id);
      if (pbTraffic == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressConnecting;
      ProgressBar progressConnecting = ViewBindings.findChildViewById(rootView, id);
      if (progressConnecting == null) {
        break missingId;
      }

      // findChildViewById searches only below the view it is given and cannot return the root
      // itself, so rootMain is taken straight from rootView. This cast, like the one in the
      // return, throws ClassCastException if the layout's root is not a FrameLayout.
      FrameLayout rootMain = (FrameLayout) rootView;

      id = R.id.rowLocation;
      LinearLayout rowLocation = ViewBindings.findChildViewById(rootView, id);
      if (rowLocation == null) {
        break missingId;
      }

      id = R.id.tvBrand;
      TextView tvBrand = ViewBindings.findChildViewById(rootView, id);
      if (tvBrand == null) {
        break missingId;
      }

      id = R.id.tvConnectLabel;
      TextView tvConnectLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectLabel == null) {
        break missingId;
      }

      id = R.id.tvLocationFlag;
      TextView tvLocationFlag = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationFlag == null) {
        break missingId;
      }

      id = R.id.tvLocationHint;
      TextView tvLocationHint = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationHint == null) {
        break missingId;
      }

      id = R.id.tvLocationName;
      TextView tvLocationName = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationName == null) {
        break missingId;
      }

      id = R.id.tvNoSubMessage;
      TextView tvNoSubMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvNoSubMessage == null) {
        break missingId;
      }

      id = R.id.tvSpeedDown;
      TextView tvSpeedDown = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedDown == null) {
        break missingId;
      }

      id = R.id.tvSpeedUp;
      TextView tvSpeedUp = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedUp == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSubExpiry;
      TextView tvSubExpiry = ViewBindings.findChildViewById(rootView, id);
      if (tvSubExpiry == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      id = R.id.tvTodayValue;
      TextView tvTodayValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayValue == null) {
        break missingId;
      }

      id = R.id.tvTrafficInfo;
      TextView tvTrafficInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvTrafficInfo == null) {
        break missingId;
      }

      id = R.id.tvWorldChip;
      TextView tvWorldChip = ViewBindings.findChildViewById(rootView, id);
      if (tvWorldChip == null) {
        break missingId;
      }

      id = R.id.tvWorldSub;
      TextView tvWorldSub = ViewBindings.findChildViewById(rootView, id);
      if (tvWorldSub == null) {
        break missingId;
      }

      id = R.id.tvWorldTitle;
      TextView tvWorldTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvWorldTitle == null) {
        break missingId;
      }

      id = R.id.viewConnectRing;
      View viewConnectRing = ViewBindings.findChildViewById(rootView, id);
      if (viewConnectRing == null) {
        break missingId;
      }

      id = R.id.worldHeader;
      LinearLayout worldHeader = ViewBindings.findChildViewById(rootView, id);
      if (worldHeader == null) {
        break missingId;
      }

      id = R.id.worldView;
      KonorWorldView worldView = ViewBindings.findChildViewById(rootView, id);
      if (worldView == null) {
        break missingId;
      }

      // Reached only when all lookups above succeeded. rootView is passed twice, once as the
      // binding's root and once as rootMain.
      return new ActivityConsumerMainBinding((FrameLayout) rootView, bottomStack, btnAuthCheck,
          btnBuySubscription, btnConnect, btnEmailLogin, btnGuest, btnInstruction, btnRefreshSub,
          btnSettings, btnTelegramLogin, cardBuyOrRenew, cardLocation, cardNoSub, cardSubInfo,
          cardTraffic, chipToday, ivConnectIcon, ivLocationChevron, layoutAuthWaiting, layoutRoot,
          layoutServerList, layoutSpeed, leashKnob, legacyHidden, pbTraffic, progressBar,
          progressConnecting, rootMain, rowLocation, tvBrand, tvConnectLabel, tvLocationFlag,
          tvLocationHint, tvLocationName, tvNoSubMessage, tvSpeedDown, tvSpeedUp, tvStatus,
          tvSubExpiry, tvTimer, tvTodayValue, tvTrafficInfo, tvWorldChip, tvWorldSub, tvWorldTitle,
          viewConnectRing, worldHeader, worldView);
    }
    // getResourceName turns the numeric id into its full resource name (package, type and entry),
    // so the message names the view rather than giving a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // A broken layout is reported at bind time as an unchecked exception, rather than as a binding
    // with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
