/*
 * Holds typed references to the views of the layout_tls layout, so callers can use its text
 * fields, spinners and row containers without repeating id lookups. An instance comes from either
 * inflate overload, which inflates the layout and passes its root to bind, or from calling bind on
 * a root the caller already has. bind looks up all 24 child views in a fixed order and builds the
 * object only when every one is found. Otherwise it throws an exception naming the first missing
 * id.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

/**
 * Every public field is non-null once an instance exists, because the only constructor is private
 * and bind calls it only after all lookups succeed.
 */
public final class LayoutTlsBinding implements ViewBinding {
  /**
   * Kept apart from the named children so getRoot can return the inflated LinearLayout itself.
   * bind casts the root to this type, so a root of any other view class fails with
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The seven EditText fields come from the et_ ids in bind and are looked up first, in this same
   * order.
   */
  @NonNull
  public final EditText etEchConfigList;

  @NonNull
  public final EditText etMldsa65Verify;

  @NonNull
  public final EditText etPinnedCa256;

  @NonNull
  public final EditText etPublicKey;

  @NonNull
  public final EditText etShortId;

  @NonNull
  public final EditText etSni;

  @NonNull
  public final EditText etSpiderX;

  /**
   * The twelve LinearLayout fields come from the lay_ ids and are objects distinct from the et and
   * sp views that share their names; the binding does not link them.
   */
  @NonNull
  public final LinearLayout layAllowInsecure;

  @NonNull
  public final LinearLayout layEchConfigList;

  @NonNull
  public final LinearLayout layEchForceQuery;

  @NonNull
  public final LinearLayout layMldsa65Verify;

  @NonNull
  public final LinearLayout layPinnedCa256;

  @NonNull
  public final LinearLayout layPublicKey;

  @NonNull
  public final LinearLayout layShortId;

  @NonNull
  public final LinearLayout laySni;

  @NonNull
  public final LinearLayout laySpiderX;

  @NonNull
  public final LinearLayout layStreamAlpn;

  @NonNull
  public final LinearLayout layStreamFingerprint;

  @NonNull
  public final LinearLayout layStreamSecurity;

  /**
   * The five Spinner fields come from the sp_ ids. A view with one of these ids that is not a
   * Spinner makes bind throw ClassCastException at the assignment, not the missing-view exception.
   */
  @NonNull
  public final Spinner spAllowInsecure;

  @NonNull
  public final Spinner spEchForceQuery;

  @NonNull
  public final Spinner spStreamAlpn;

  @NonNull
  public final Spinner spStreamFingerprint;

  @NonNull
  public final Spinner spStreamSecurity;

  private LayoutTlsBinding(@NonNull LinearLayout rootView, @NonNull EditText etEchConfigList,
      @NonNull EditText etMldsa65Verify, @NonNull EditText etPinnedCa256,
      @NonNull EditText etPublicKey, @NonNull EditText etShortId, @NonNull EditText etSni,
      @NonNull EditText etSpiderX, @NonNull LinearLayout layAllowInsecure,
      @NonNull LinearLayout layEchConfigList, @NonNull LinearLayout layEchForceQuery,
      @NonNull LinearLayout layMldsa65Verify, @NonNull LinearLayout layPinnedCa256,
      @NonNull LinearLayout layPublicKey, @NonNull LinearLayout layShortId,
      @NonNull LinearLayout laySni, @NonNull LinearLayout laySpiderX,
      @NonNull LinearLayout layStreamAlpn, @NonNull LinearLayout layStreamFingerprint,
      @NonNull LinearLayout layStreamSecurity, @NonNull Spinner spAllowInsecure,
      @NonNull Spinner spEchForceQuery, @NonNull Spinner spStreamAlpn,
      @NonNull Spinner spStreamFingerprint, @NonNull Spinner spStreamSecurity) {
    this.rootView = rootView;
    this.etEchConfigList = etEchConfigList;
    this.etMldsa65Verify = etMldsa65Verify;
    this.etPinnedCa256 = etPinnedCa256;
    this.etPublicKey = etPublicKey;
    this.etShortId = etShortId;
    this.etSni = etSni;
    this.etSpiderX = etSpiderX;
    this.layAllowInsecure = layAllowInsecure;
    this.layEchConfigList = layEchConfigList;
    this.layEchForceQuery = layEchForceQuery;
    this.layMldsa65Verify = layMldsa65Verify;
    this.layPinnedCa256 = layPinnedCa256;
    this.layPublicKey = layPublicKey;
    this.layShortId = layShortId;
    this.laySni = laySni;
    this.laySpiderX = laySpiderX;
    this.layStreamAlpn = layStreamAlpn;
    this.layStreamFingerprint = layStreamFingerprint;
    this.layStreamSecurity = layStreamSecurity;
    this.spAllowInsecure = spAllowInsecure;
    this.spEchForceQuery = spEchForceQuery;
    this.spStreamAlpn = spStreamAlpn;
    this.spStreamFingerprint = spStreamFingerprint;
    this.spStreamSecurity = spStreamSecurity;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached. The caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static LayoutTlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent as true requires a non-null parent, since parent.addView is called
   * directly.
   */
  @NonNull
  public static LayoutTlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attach set to false lets the parent supply layout params
    // without attaching the root. The explicit addView below then adds the root once, and bind
    // receives the layout root rather than the parent.
    View root = inflater.inflate(R.layout.layout_tls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTlsBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    // Each lookup sets id before searching, and any null result breaks out of this labeled block
    // to the throw below. Only a full pass through all 24 lookups reaches the return. When several
    // views are absent, only the earliest in this order is reported.
    missingId: {
      // findChildViewById returns null when no view under the root has the id. For example, if
      // et_ech_config_list is found but et_mldsa65_verify is not, the block exits with id still
      // set to R.id.et_mldsa65_verify.
      id = R.id.et_ech_config_list;
      EditText etEchConfigList = ViewBindings.findChildViewById(rootView, id);
      if (etEchConfigList == null) {
        break missingId;
      }

      id = R.id.et_mldsa65_verify;
      EditText etMldsa65Verify = ViewBindings.findChildViewById(rootView, id);
      if (etMldsa65Verify == null) {
        break missingId;
      }

      id = R.id.et_pinned_ca256;
      EditText etPinnedCa256 = ViewBindings.findChildViewById(rootView, id);
      if (etPinnedCa256 == null) {
        break missingId;
      }

      id = R.id.et_public_key;
      EditText etPublicKey = ViewBindings.findChildViewById(rootView, id);
      if (etPublicKey == null) {
        break missingId;
      }

      id = R.id.et_short_id;
      EditText etShortId = ViewBindings.findChildViewById(rootView, id);
      if (etShortId == null) {
        break missingId;
      }

      id = R.id.et_sni;
      EditText etSni = ViewBindings.findChildViewById(rootView, id);
      if (etSni == null) {
        break missingId;
      }

      id = R.id.et_spider_x;
      EditText etSpiderX = ViewBindings.findChildViewById(rootView, id);
      if (etSpiderX == null) {
        break missingId;
      }

      id = R.id.lay_allow_insecure;
      LinearLayout layAllowInsecure = ViewBindings.findChildViewById(rootView, id);
      if (layAllowInsecure == null) {
        break missingId;
      }

      id = R.id.lay_ech_config_list;
      LinearLayout layEchConfigList = ViewBindings.findChildViewById(rootView, id);
      if (layEchConfigList == null) {
        break missingId;
      }

      id = R.id.lay_ech_force_query;
      LinearLayout layEchForceQuery = ViewBindings.findChildViewById(rootView, id);
      if (layEchForceQuery == null) {
        break missingId;
      }

      id = R.id.lay_mldsa65_verify;
      LinearLayout layMldsa65Verify = ViewBindings.findChildViewById(rootView, id);
      if (layMldsa65Verify == null) {
        break missingId;
      }

      id = R.id.lay_pinned_ca256;
      LinearLayout layPinnedCa256 = ViewBindings.findChildViewById(rootView, id);
      if (layPinnedCa256 == null) {
        break missingId;
      }

      id = R.id.lay_public_key;
      LinearLayout layPublicKey = ViewBindings.findChildViewById(rootView, id);
      if (layPublicKey == null) {
        break missingId;
      }

      id = R.id.lay_short_id;
      LinearLayout layShortId = ViewBindings.findChildViewById(rootView, id);
      if (layShortId == null) {
        break missingId;
      }

      id = R.id.lay_sni;
      LinearLayout laySni = ViewBindings.findChildViewById(rootView, id);
      if (laySni == null) {
        break missingId;
      }

      id = R.id.lay_spider_x;
      LinearLayout laySpiderX = ViewBindings.findChildViewById(rootView, id);
      if (laySpiderX == null) {
        break missingId;
      }

      id = R.id.lay_stream_alpn;
      LinearLayout layStreamAlpn = ViewBindings.findChildViewById(rootView, id);
      if (layStreamAlpn == null) {
        break missingId;
      }

      id = R.id.lay_stream_fingerprint;
      LinearLayout layStreamFingerprint = ViewBindings.findChildViewById(rootView, id);
      if (layStreamFingerprint == null) {
        break missingId;
      }

      id = R.id.lay_stream_security;
      LinearLayout layStreamSecurity = ViewBindings.findChildViewById(rootView, id);
      if (layStreamSecurity == null) {
        break missingId;
      }

      id = R.id.sp_allow_insecure;
      Spinner spAllowInsecure = ViewBindings.findChildViewById(rootView, id);
      if (spAllowInsecure == null) {
        break missingId;
      }

      id = R.id.sp_ech_force_query;
      Spinner spEchForceQuery = ViewBindings.findChildViewById(rootView, id);
      if (spEchForceQuery == null) {
        break missingId;
      }

      id = R.id.sp_stream_alpn;
      Spinner spStreamAlpn = ViewBindings.findChildViewById(rootView, id);
      if (spStreamAlpn == null) {
        break missingId;
      }

      id = R.id.sp_stream_fingerprint;
      Spinner spStreamFingerprint = ViewBindings.findChildViewById(rootView, id);
      if (spStreamFingerprint == null) {
        break missingId;
      }

      id = R.id.sp_stream_security;
      Spinner spStreamSecurity = ViewBindings.findChildViewById(rootView, id);
      if (spStreamSecurity == null) {
        break missingId;
      }

      // Reached only when every lookup returned a non-null view; the cast throws
      // ClassCastException if the root is not a LinearLayout.
      return new LayoutTlsBinding((LinearLayout) rootView, etEchConfigList, etMldsa65Verify,
          etPinnedCa256, etPublicKey, etShortId, etSni, etSpiderX, layAllowInsecure,
          layEchConfigList, layEchForceQuery, layMldsa65Verify, layPinnedCa256, layPublicKey,
          layShortId, laySni, laySpiderX, layStreamAlpn, layStreamFingerprint, layStreamSecurity,
          spAllowInsecure, spEchForceQuery, spStreamAlpn, spStreamFingerprint, spStreamSecurity);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the view, for example ending in id/et_sni when that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout missing a required view fails here at bind time rather than later, at the first use
    // of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
