/*
 * Turns the support chat layout into an object with typed references to its views. inflate builds
 * the tree from R.layout.activity_support_chat, can add it to a parent, and then hands it to bind.
 * bind requires six child views, three buttons, a text input, a list and a toolbar, and throws
 * with the name of the first one it cannot find. The stored references are final and exposed as
 * public fields, and getRoot returns the LinearLayout root.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.belvetec.ang.R;

public final class ActivitySupportChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAttach;

  @NonNull
  public final MaterialButton btnNewMessages;

  @NonNull
  public final MaterialButton btnSend;

  /**
   * Declared as TextInputEditText. findChildViewById returns a generic type, so if a different
   * view class sits under this id, the mismatch shows up as a ClassCastException at the assignment
   * in bind, not as a null.
   */
  @NonNull
  public final TextInputEditText etMessage;

  @NonNull
  public final RecyclerView rvMessages;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivitySupportChatBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAttach, @NonNull MaterialButton btnNewMessages,
      @NonNull MaterialButton btnSend, @NonNull TextInputEditText etMessage,
      @NonNull RecyclerView rvMessages, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnAttach = btnAttach;
    this.btnNewMessages = btnNewMessages;
    this.btnSend = btnSend;
    this.etMessage = etMessage;
    this.rvMessages = rvMessages;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySupportChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySupportChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params here. The root is attached separately, and only when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_support_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up views in the order btnAttach, btnNewMessages, btnSend, etMessage, rvMessages,
   * toolbar. If both btnSend and toolbar are missing, the exception names btnSend.
   */
  @NonNull
  public static ActivitySupportChatBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnAttach;
      MaterialButton btnAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnAttach == null) {
        break missingId;
      }

      id = R.id.btnNewMessages;
      MaterialButton btnNewMessages = ViewBindings.findChildViewById(rootView, id);
      if (btnNewMessages == null) {
        break missingId;
      }

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.etMessage;
      TextInputEditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.rvMessages;
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed. The cast requires the root of the passed tree
      // to be a LinearLayout.
      return new ActivitySupportChatBinding((LinearLayout) rootView, btnAttach, btnNewMessages,
          btnSend, etMessage, rvMessages, toolbar);
    }
    // Resolves the id of the first missing view to its resource name for the message, for example
    // package:id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
