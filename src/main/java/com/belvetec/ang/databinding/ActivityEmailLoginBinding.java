/*
 * Holds typed references to the six required views of the activity_email_login layout, whose root
 * is a ScrollView. It follows the same path as ActivityConsumerMainBinding: inflate builds the
 * tree and calls bind, bind looks up each id in order, and the private constructor runs only when
 * all are found. A missing id aborts binding with a NullPointerException that names it.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.belvetec.ang.R;

/**
 * Built only through inflate or bind, because the constructor is private.
 */
public final class ActivityEmailLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvForgotPassword;

  @NonNull
  public final TextView tvRegisterLink;

  private ActivityEmailLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogin,
      @NonNull TextInputEditText etEmail, @NonNull TextInputEditText etPassword,
      @NonNull ProgressBar progressBar, @NonNull TextView tvForgotPassword,
      @NonNull TextView tvRegisterLink) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.etEmail = etEmail;
    this.etPassword = etPassword;
    this.progressBar = progressBar;
    this.tvForgotPassword = tvForgotPassword;
    this.tvRegisterLink = tvRegisterLink;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmailLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmailLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root gets matching layout params. Attaching, when requested,
    // happens on the next lines, so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.activity_email_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmailLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.etEmail;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvForgotPassword;
      TextView tvForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvForgotPassword == null) {
        break missingId;
      }

      id = R.id.tvRegisterLink;
      TextView tvRegisterLink = ViewBindings.findChildViewById(rootView, id);
      if (tvRegisterLink == null) {
        break missingId;
      }

      return new ActivityEmailLoginBinding((ScrollView) rootView, btnLogin, etEmail, etPassword,
          progressBar, tvForgotPassword, tvRegisterLink);
    }
    // Reached only through a break, with id set to the first lookup that returned null. For
    // example, if btnLogin and etEmail exist but the password field does not, the message names
    // etPassword.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
