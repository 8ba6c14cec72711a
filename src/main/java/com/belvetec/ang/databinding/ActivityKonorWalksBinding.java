/*
 * Binds the twenty-one required views of the activity_konor_walks layout, under a FrameLayout
 * root, to typed final fields. inflate builds the tree and passes its root to bind. bind checks
 * the views one by one in a fixed order and calls the private constructor only after all of them
 * are present, so no field of a returned binding is null. The fields mix MaterialButton,
 * GridLayout, ProgressBar, LinearLayout containers and TextViews. The declared type of each field
 * must match the view class used in the layout, or bind fails with ClassCastException.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.belvetec.ang.R;

public final class ActivityKonorWalksBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot with the narrower FrameLayout type, so callers get
   * container methods without a cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnProfileAction;

  /**
   * Declared as MaterialButton, so the view with this id must be a MaterialButton or a subclass; a
   * plain Button would fail the implicit cast in bind.
   */
  @NonNull
  public final MaterialButton btnRenew;

  @NonNull
  public final LinearLayout cardProfile;

  @NonNull
  public final LinearLayout cardSub;

  /**
   * This is the platform android.widget.GridLayout, per the import; a layout that declares a
   * different GridLayout class under this id fails the cast in bind.
   */
  @NonNull
  public final GridLayout gridDays;

  @NonNull
  public final LinearLayout layoutBadges;

  @NonNull
  public final LinearLayout listRows;

  @NonNull
  public final ProgressBar pbSub;

  @NonNull
  public final LinearLayout rowInvite;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvInviteContest;

  @NonNull
  public final TextView tvInviteSub;

  @NonNull
  public final TextView tvInviteTitle;

  @NonNull
  public final TextView tvMonth;

  @NonNull
  public final TextView tvProfileHow;

  @NonNull
  public final TextView tvProfileName;

  @NonNull
  public final TextView tvStreak;

  @NonNull
  public final TextView tvSubLine;

  @NonNull
  public final TextView tvWalkKm;

  @NonNull
  public final TextView tvWalkSub;

  @NonNull
  public final TextView tvWalkVolume;

  /**
   * Private, so instances come only from bind, which has already proved every argument non-null.
   * Thirteen arguments share the TextView type and five share LinearLayout. A swapped pair among
   * them still compiles, and each field would then point at the other's view.
   */
  private ActivityKonorWalksBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnProfileAction, @NonNull MaterialButton btnRenew,
      @NonNull LinearLayout cardProfile, @NonNull LinearLayout cardSub, @NonNull GridLayout gridDays,
      @NonNull LinearLayout layoutBadges, @NonNull LinearLayout listRows, @NonNull ProgressBar pbSub,
      @NonNull LinearLayout rowInvite, @NonNull TextView tvAvatar, @NonNull TextView tvInviteContest,
      @NonNull TextView tvInviteSub, @NonNull TextView tvInviteTitle, @NonNull TextView tvMonth,
      @NonNull TextView tvProfileHow, @NonNull TextView tvProfileName, @NonNull TextView tvStreak,
      @NonNull TextView tvSubLine, @NonNull TextView tvWalkKm, @NonNull TextView tvWalkSub,
      @NonNull TextView tvWalkVolume) {
    this.rootView = rootView;
    this.btnProfileAction = btnProfileAction;
    this.btnRenew = btnRenew;
    this.cardProfile = cardProfile;
    this.cardSub = cardSub;
    this.gridDays = gridDays;
    this.layoutBadges = layoutBadges;
    this.listRows = listRows;
    this.pbSub = pbSub;
    this.rowInvite = rowInvite;
    this.tvAvatar = tvAvatar;
    this.tvInviteContest = tvInviteContest;
    this.tvInviteSub = tvInviteSub;
    this.tvInviteTitle = tvInviteTitle;
    this.tvMonth = tvMonth;
    this.tvProfileHow = tvProfileHow;
    this.tvProfileName = tvProfileName;
    this.tvStreak = tvStreak;
    this.tvSubLine = tvSubLine;
    this.tvWalkKm = tvWalkKm;
    this.tvWalkSub = tvWalkSub;
    this.tvWalkVolume = tvWalkVolume;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKonorWalksBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, layout_ attributes on the root FrameLayout are not turned into layout
    // params, and the root stays unattached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKonorWalksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the layout's own root rather than the parent, so bind
    // gets the FrameLayout. When attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.activity_konor_walks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKonorWalksBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnProfileAction;
      // findChildViewById searches the root's descendants, not the root itself, so an id placed on
      // the FrameLayout root would count as missing.
      TextView btnProfileAction = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileAction == null) {
        break missingId;
      }

      id = R.id.btnRenew;
      MaterialButton btnRenew = ViewBindings.findChildViewById(rootView, id);
      if (btnRenew == null) {
        break missingId;
      }

      id = R.id.cardProfile;
      LinearLayout cardProfile = ViewBindings.findChildViewById(rootView, id);
      if (cardProfile == null) {
        break missingId;
      }

      id = R.id.cardSub;
      LinearLayout cardSub = ViewBindings.findChildViewById(rootView, id);
      if (cardSub == null) {
        break missingId;
      }

      id = R.id.gridDays;
      GridLayout gridDays = ViewBindings.findChildViewById(rootView, id);
      if (gridDays == null) {
        break missingId;
      }

      id = R.id.layoutBadges;
      LinearLayout layoutBadges = ViewBindings.findChildViewById(rootView, id);
      if (layoutBadges == null) {
        break missingId;
      }

      id = R.id.listRows;
      LinearLayout listRows = ViewBindings.findChildViewById(rootView, id);
      if (listRows == null) {
        break missingId;
      }

      id = R.id.pbSub;
      ProgressBar pbSub = ViewBindings.findChildViewById(rootView, id);
      if (pbSub == null) {
        break missingId;
      }

      id = R.id.rowInvite;
      LinearLayout rowInvite = ViewBindings.findChildViewById(rootView, id);
      if (rowInvite == null) {
        break missingId;
      }

      id = R.id.tvAvatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tvInviteContest;
      TextView tvInviteContest = ViewBindings.findChildViewById(rootView, id);
      if (tvInviteContest == null) {
        break missingId;
      }

      id = R.id.tvInviteSub;
      TextView tvInviteSub = ViewBindings.findChildViewById(rootView, id);
      if (tvInviteSub == null) {
        break missingId;
      }

      id = R.id.tvInviteTitle;
      TextView tvInviteTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvInviteTitle == null) {
        break missingId;
      }

      id = R.id.tvMonth;
      TextView tvMonth = ViewBindings.findChildViewById(rootView, id);
      if (tvMonth == null) {
        break missingId;
      }

      id = R.id.tvProfileHow;
      TextView tvProfileHow = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileHow == null) {
        break missingId;
      }

      id = R.id.tvProfileName;
      TextView tvProfileName = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileName == null) {
        break missingId;
      }

      id = R.id.tvStreak;
      TextView tvStreak = ViewBindings.findChildViewById(rootView, id);
      if (tvStreak == null) {
        break missingId;
      }

      id = R.id.tvSubLine;
      TextView tvSubLine = ViewBindings.findChildViewById(rootView, id);
      if (tvSubLine == null) {
        break missingId;
      }

      id = R.id.tvWalkKm;
      TextView tvWalkKm = ViewBindings.findChildViewById(rootView, id);
      if (tvWalkKm == null) {
        break missingId;
      }

      id = R.id.tvWalkSub;
      TextView tvWalkSub = ViewBindings.findChildViewById(rootView, id);
      if (tvWalkSub == null) {
        break missingId;
      }

      id = R.id.tvWalkVolume;
      TextView tvWalkVolume = ViewBindings.findChildViewById(rootView, id);
      if (tvWalkVolume == null) {
        break missingId;
      }

      // The root is cast after all lookups succeed, so a layout whose top element isn't a
      // FrameLayout gets through twenty-one checks and then fails here.
      return new ActivityKonorWalksBinding((FrameLayout) rootView, btnProfileAction, btnRenew,
          cardProfile, cardSub, gridDays, layoutBadges, listRows, pbSub, rowInvite, tvAvatar,
          tvInviteContest, tvInviteSub, tvInviteTitle, tvMonth, tvProfileHow, tvProfileName,
          tvStreak, tvSubLine, tvWalkKm, tvWalkSub, tvWalkVolume);
    }
    // Only the first gap in lookup order is reported: a layout missing cardSub and tvStreak fails
    // at cardSub, and a layout missing only tvWalkVolume runs twenty lookups before naming
    // tvWalkVolume.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
