/*
 * Holds typed references to the checkout screen's back button, load progress bar, title and web
 * view, taken from the activity_buy_checkout layout. inflate builds the tree and passes its root
 * to bind, which finds the four required children in order and throws a NullPointerException
 * naming the first one absent, so every field of a returned instance is non-null.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ActivityBuyCheckoutBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout, so the layout's top element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final ProgressBar progressLoad;

  @NonNull
  public final TextView tvCheckoutTitle;

  @NonNull
  public final WebView webview;

  private ActivityBuyCheckoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnBack, @NonNull ProgressBar progressLoad,
      @NonNull TextView tvCheckoutTitle, @NonNull WebView webview) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.progressLoad = progressLoad;
    this.tvCheckoutTitle = tvCheckoutTitle;
    this.webview = webview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBuyCheckoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBuyCheckoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the one-argument overload, a null parent yields a detached root; a true attachToParent
    // needs a non-null parent because the root is added to it here, after inflation.
    View root = inflater.inflate(R.layout.activity_buy_checkout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBuyCheckoutBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    missingId: {
      id = R.id.btnBack;
      // btnBack is typed as TextView, so the view with this id must be a TextView or a subclass;
      // any other class fails at this assignment with ClassCastException.
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.progressLoad;
      ProgressBar progressLoad = ViewBindings.findChildViewById(rootView, id);
      if (progressLoad == null) {
        break missingId;
      }

      id = R.id.tvCheckoutTitle;
      TextView tvCheckoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckoutTitle == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      return new ActivityBuyCheckoutBinding((LinearLayout) rootView, btnBack, progressLoad,
          tvCheckoutTitle, webview);
    }
    // Reached only after a break, with id naming the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
