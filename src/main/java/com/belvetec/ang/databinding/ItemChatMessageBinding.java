/*
 * Turns the chat message row layout into an object with typed references to its views. inflate
 * builds the tree from R.layout.item_chat_message, optionally adds it to a parent, and passes it
 * to bind. bind requires both cards and all four text views. It throws naming the first id that is
 * absent, so every field of a returned binding is non-null. getRoot returns the FrameLayout root.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.belvetec.ang.R;

public final class ItemChatMessageBinding implements ViewBinding {
  /**
   * Typed FrameLayout because bind casts the root to that class. A layout whose root is another
   * class fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * cardSupport and cardUser are both required, so a tree holding only one of the two cards cannot
   * be bound. Which card is shown is left to the caller.
   */
  @NonNull
  public final MaterialCardView cardSupport;

  @NonNull
  public final MaterialCardView cardUser;

  @NonNull
  public final TextView tvSupportMessage;

  @NonNull
  public final TextView tvSupportTime;

  @NonNull
  public final TextView tvUserMessage;

  @NonNull
  public final TextView tvUserTime;

  private ItemChatMessageBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialCardView cardSupport, @NonNull MaterialCardView cardUser,
      @NonNull TextView tvSupportMessage, @NonNull TextView tvSupportTime,
      @NonNull TextView tvUserMessage, @NonNull TextView tvUserTime) {
    this.rootView = rootView;
    this.cardSupport = cardSupport;
    this.cardUser = cardUser;
    this.tvSupportMessage = tvSupportMessage;
    this.tvSupportTime = tvSupportTime;
    this.tvUserMessage = tvUserMessage;
    this.tvUserTime = tvUserTime;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params to the inflater, but attachment is never done by the
    // inflater. It happens below through addView, only when attachToParent is true, and then
    // parent must be non-null.
    View root = inflater.inflate(R.layout.item_chat_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the cards first, then the support texts, then the user texts. With cardUser and
   * tvUserTime both missing, the message names cardUser.
   */
  @NonNull
  public static ItemChatMessageBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.cardSupport;
      MaterialCardView cardSupport = ViewBindings.findChildViewById(rootView, id);
      if (cardSupport == null) {
        break missingId;
      }

      id = R.id.cardUser;
      MaterialCardView cardUser = ViewBindings.findChildViewById(rootView, id);
      if (cardUser == null) {
        break missingId;
      }

      id = R.id.tvSupportMessage;
      TextView tvSupportMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportMessage == null) {
        break missingId;
      }

      id = R.id.tvSupportTime;
      TextView tvSupportTime = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportTime == null) {
        break missingId;
      }

      id = R.id.tvUserMessage;
      TextView tvUserMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvUserMessage == null) {
        break missingId;
      }

      id = R.id.tvUserTime;
      TextView tvUserTime = ViewBindings.findChildViewById(rootView, id);
      if (tvUserTime == null) {
        break missingId;
      }

      // Runs only when all six lookups found a view. No field of the new binding can be null.
      return new ItemChatMessageBinding((FrameLayout) rootView, cardSupport, cardUser,
          tvSupportMessage, tvSupportTime, tvUserMessage, tvUserTime);
    }
    // getResourceName turns the saved id into a readable package:id/name string, so the message
    // points at the missing view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
