/*
 * Binds the views of the activity_app_upgrade layout to typed fields, so callers reach each view
 * without their own lookups. Each inflate overload inflates the layout and hands the root to bind.
 * bind finds every required child by resource ID, casts the root to ConstraintLayout and builds
 * the immutable holder. If any child is absent, bind throws a NullPointerException naming the
 * first missing ID instead of returning a partial binding.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ActivityAppUpgradeBinding implements ViewBinding {
  /**
   * Same object as rootConstraint; kept private and exposed through getRoot to satisfy
   * ViewBinding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCheckForUpdates;

  @NonNull
  public final MaterialCardView cardUpgradeBottom;

  @NonNull
  public final MaterialCardView cardUpgradeTop;

  @NonNull
  public final LinearLayout linVersionUpgradeContent;

  /**
   * Not looked up by ID: bind fills it by casting the root view itself, so it is the same object
   * that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout rootConstraint;

  @NonNull
  public final TextView tvApkPublishTime;

  @NonNull
  public final TextView tvApkSize;

  @NonNull
  public final TextView tvAppUpgradeBack;

  @NonNull
  public final TextView tvChangelog;

  @NonNull
  public final TextView tvFindNewVersion;

  @NonNull
  public final TextView tvNowAppVersionName;

  /**
   * Private, so instances come only from bind, after every view has been found non-null.
   */
  private ActivityAppUpgradeBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCheckForUpdates, @NonNull MaterialCardView cardUpgradeBottom,
      @NonNull MaterialCardView cardUpgradeTop, @NonNull LinearLayout linVersionUpgradeContent,
      @NonNull ConstraintLayout rootConstraint, @NonNull TextView tvApkPublishTime,
      @NonNull TextView tvApkSize, @NonNull TextView tvAppUpgradeBack,
      @NonNull TextView tvChangelog, @NonNull TextView tvFindNewVersion,
      @NonNull TextView tvNowAppVersionName) {
    this.rootView = rootView;
    this.btnCheckForUpdates = btnCheckForUpdates;
    this.cardUpgradeBottom = cardUpgradeBottom;
    this.cardUpgradeTop = cardUpgradeTop;
    this.linVersionUpgradeContent = linVersionUpgradeContent;
    this.rootConstraint = rootConstraint;
    this.tvApkPublishTime = tvApkPublishTime;
    this.tvApkSize = tvApkSize;
    this.tvAppUpgradeBack = tvAppUpgradeBack;
    this.tvChangelog = tvChangelog;
    this.tvFindNewVersion = tvFindNewVersion;
    this.tvNowAppVersionName = tvNowAppVersionName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAppUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach always false, then adds the root by hand below, so a root of this
    // layout never gets attached twice. When attachToParent is true, parent must not be null,
    // because addView is called on it.
    View root = inflater.inflate(R.layout.activity_app_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAppUpgradeBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // Each break leaves this block with id still set to the lookup that failed, skipping the
    // return and falling through to the throw. For example, if tv_apk_size is absent, the four
    // children looked up before it were found and id holds R.id.tv_apk_size.
    missingId: {
      id = R.id.btn_check_for_updates;
      MaterialButton btnCheckForUpdates = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckForUpdates == null) {
        break missingId;
      }

      id = R.id.card_upgrade_bottom;
      MaterialCardView cardUpgradeBottom = ViewBindings.findChildViewById(rootView, id);
      if (cardUpgradeBottom == null) {
        break missingId;
      }

      id = R.id.card_upgrade_top;
      MaterialCardView cardUpgradeTop = ViewBindings.findChildViewById(rootView, id);
      if (cardUpgradeTop == null) {
        break missingId;
      }

      id = R.id.lin_version_upgrade_content;
      LinearLayout linVersionUpgradeContent = ViewBindings.findChildViewById(rootView, id);
      if (linVersionUpgradeContent == null) {
        break missingId;
      }

      // The cast happens partway through the lookups, so a root that is not a ConstraintLayout
      // throws ClassCastException before the remaining children are checked.
      ConstraintLayout rootConstraint = (ConstraintLayout) rootView;

      id = R.id.tv_apk_publish_time;
      TextView tvApkPublishTime = ViewBindings.findChildViewById(rootView, id);
      if (tvApkPublishTime == null) {
        break missingId;
      }

      id = R.id.tv_apk_size;
      TextView tvApkSize = ViewBindings.findChildViewById(rootView, id);
      if (tvApkSize == null) {
        break missingId;
      }

      id = R.id.tv_app_upgrade_back;
      TextView tvAppUpgradeBack = ViewBindings.findChildViewById(rootView, id);
      if (tvAppUpgradeBack == null) {
        break missingId;
      }

      id = R.id.tv_changelog;
      TextView tvChangelog = ViewBindings.findChildViewById(rootView, id);
      if (tvChangelog == null) {
        break missingId;
      }

      id = R.id.tv_find_new_version;
      TextView tvFindNewVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvFindNewVersion == null) {
        break missingId;
      }

      id = R.id.tv_now_app_version_name;
      TextView tvNowAppVersionName = ViewBindings.findChildViewById(rootView, id);
      if (tvNowAppVersionName == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded. rootView and rootConstraint are passed the
      // same object.
      return new ActivityAppUpgradeBinding((ConstraintLayout) rootView, btnCheckForUpdates,
          cardUpgradeBottom, cardUpgradeTop, linVersionUpgradeContent, rootConstraint,
          tvApkPublishTime, tvApkSize, tvAppUpgradeBack, tvChangelog, tvFindNewVersion,
          tvNowAppVersionName);
    }
    // Turns the numeric ID into its package:type/entry name, such as
    // cn.galritra:id/tv_apk_size, so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // The message joins the fixed text with the resolved resource name, for example "Missing
    // required view with ID: cn.galritra:id/tv_apk_size".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
