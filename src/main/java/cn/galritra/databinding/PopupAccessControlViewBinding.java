/*
 * Gives typed access to the views of the popup_access_control_view layout: inflate builds the view
 * tree and hands it to bind, bind finds each required child by its ID, and only the private
 * constructor stores the results. The root view does double duty, as getRoot's value and as the
 * llAccessControlRoot field. A layout lacking any child that bind requires fails at bind time with
 * a NullPointerException naming that child's resource, not later at first use.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Typed references to the views of the popup_access_control_view layout. bind() only constructs it once
 * every field is non-null.
 */
public final class PopupAccessControlViewBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as llAccessControlRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final TextInputEditText etPassword;

  /**
   * Taken from the root by a cast, not by an ID lookup, so bind has no missing-ID check for it.
   */
  @NonNull
  public final LinearLayout llAccessControlRoot;

  @NonNull
  public final LinearLayout llOptionAdminPwd;

  @NonNull
  public final LinearLayout llOptionTakeover;

  @NonNull
  public final RadioButton rbAdminPwd;

  @NonNull
  public final RadioButton rbTakeover;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextView tvOnlyTakeoverText;

  @NonNull
  public final TextView tvTakeoverDesc;

  @NonNull
  public final TextView tvTakeoverTitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so every instance comes from bind after all lookups succeeded.
   */
  private PopupAccessControlViewBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel, @NonNull MaterialButton btnConfirm, @NonNull TextInputEditText etPassword, @NonNull LinearLayout llAccessControlRoot, @NonNull LinearLayout llOptionAdminPwd, @NonNull LinearLayout llOptionTakeover, @NonNull RadioButton rbAdminPwd, @NonNull RadioButton rbTakeover, @NonNull TextInputLayout tilPassword, @NonNull TextView tvOnlyTakeoverText, @NonNull TextView tvTakeoverDesc, @NonNull TextView tvTakeoverTitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.etPassword = etPassword;
    this.llAccessControlRoot = llAccessControlRoot;
    this.llOptionAdminPwd = llOptionAdminPwd;
    this.llOptionTakeover = llOptionTakeover;
    this.rbAdminPwd = rbAdminPwd;
    this.rbTakeover = rbTakeover;
    this.tilPassword = tilPassword;
    this.tvOnlyTakeoverText = tvOnlyTakeoverText;
    this.tvTakeoverDesc = tvTakeoverDesc;
    this.tvTakeoverTitle = tvTakeoverTitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupAccessControlViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and attachToParent false, the returned root is detached and gets no layout
    // params from a parent; the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupAccessControlViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the layout's own root as the return value, while a
    // non-null parent still supplies its layout params. The view is added to the parent by hand
    // just below, so bind always receives the layout root.
    View root = inflater.inflate(R.layout.popup_access_control_view, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupAccessControlViewBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // A break from this labeled block skips the return and lands on the throw below, with id still
    // holding the ID of the child that was not found.
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      LinearLayout llAccessControlRoot = (LinearLayout) rootView;

      id = R.id.ll_option_admin_pwd;
      LinearLayout llOptionAdminPwd = ViewBindings.findChildViewById(rootView, id);
      if (llOptionAdminPwd == null) {
        break missingId;
      }

      id = R.id.ll_option_takeover;
      LinearLayout llOptionTakeover = ViewBindings.findChildViewById(rootView, id);
      if (llOptionTakeover == null) {
        break missingId;
      }

      id = R.id.rb_admin_pwd;
      RadioButton rbAdminPwd = ViewBindings.findChildViewById(rootView, id);
      if (rbAdminPwd == null) {
        break missingId;
      }

      id = R.id.rb_takeover;
      RadioButton rbTakeover = ViewBindings.findChildViewById(rootView, id);
      if (rbTakeover == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tv_only_takeover_text;
      TextView tvOnlyTakeoverText = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlyTakeoverText == null) {
        break missingId;
      }

      id = R.id.tv_takeover_desc;
      TextView tvTakeoverDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvTakeoverDesc == null) {
        break missingId;
      }

      id = R.id.tv_takeover_title;
      TextView tvTakeoverTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTakeoverTitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when every lookup above found its view, so no null reaches the @NonNull
      // fields.
      return new PopupAccessControlViewBinding((LinearLayout) rootView, btnCancel, btnConfirm, etPassword, llAccessControlRoot, llOptionAdminPwd, llOptionTakeover, rbAdminPwd, rbTakeover, tilPassword, tvOnlyTakeoverText, tvTakeoverDesc, tvTakeoverTitle, tvTitle);
    }
    // getResourceName turns the int ID into its package:type/entry name so that the message names
    // the view, e.g. the resource name of R.id.tv_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
