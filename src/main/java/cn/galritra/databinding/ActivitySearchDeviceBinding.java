/*
 * View binding for the device search layout, whose root is a ConstraintLayout. Before constructing
 * the binding, bind must find eight children: a ConstraintLayout, an extended floating action
 * button, two ImageViews, a LinearLayout, a Lottie animation view, a RecyclerView and a
 * SmartRefreshLayout. Because inflate always goes through bind, a layout that lacks any of them
 * fails at inflation rather than when a field is first used. BaseVBActivity invokes the
 * single-argument inflate reflectively.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * Typed references to the views of the activity_search_device layout. bind() only constructs it once
 * every field is non-null.
 */
public final class ActivitySearchDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Found by ID below the root, so this is a different ConstraintLayout from rootView.
   */
  @NonNull
  public final ConstraintLayout consNoData;

  @NonNull
  public final ExtendedFloatingActionButton fabQuestion;

  @NonNull
  public final ImageView ivHomeAddMore;

  @NonNull
  public final ImageView ivHomeSetting;

  @NonNull
  public final LinearLayout linSearchDeviceRoot;

  @NonNull
  public final LottieAnimationView lottieHomeSearchLoading;

  @NonNull
  public final RecyclerView recyclerViewAmrDiscoverRobot;

  @NonNull
  public final SmartRefreshLayout smartRefreshAmrDiscoverRobot;

  private ActivitySearchDeviceBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout consNoData, @NonNull ExtendedFloatingActionButton fabQuestion, @NonNull ImageView ivHomeAddMore, @NonNull ImageView ivHomeSetting, @NonNull LinearLayout linSearchDeviceRoot, @NonNull LottieAnimationView lottieHomeSearchLoading, @NonNull RecyclerView recyclerViewAmrDiscoverRobot, @NonNull SmartRefreshLayout smartRefreshAmrDiscoverRobot) {
    this.rootView = rootView;
    this.consNoData = consNoData;
    this.fabQuestion = fabQuestion;
    this.ivHomeAddMore = ivHomeAddMore;
    this.ivHomeSetting = ivHomeSetting;
    this.linSearchDeviceRoot = linSearchDeviceRoot;
    this.lottieHomeSearchLoading = lottieHomeSearchLoading;
    this.recyclerViewAmrDiscoverRobot = recyclerViewAmrDiscoverRobot;
    this.smartRefreshAmrDiscoverRobot = smartRefreshAmrDiscoverRobot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is this layout's root. When attaching is requested,
    // addView inserts that root into parent afterwards.
    View root = inflater.inflate(R.layout.activity_search_device, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchDeviceBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // id is reassigned before each lookup, so after a break it names exactly the view that failed;
    // e.g. a layout with no RecyclerView reports a resource name ending in
    // recycler_view_amr_discover_robot.
    missingId: {
      id = R.id.cons_no_data;
      // findChildViewById searches below the root, not the root itself, so an ID placed on the
      // root view would not be found.
      ConstraintLayout consNoData = ViewBindings.findChildViewById(rootView, id);
      if (consNoData == null) {
        break missingId;
      }

      id = R.id.fab_question;
      ExtendedFloatingActionButton fabQuestion = ViewBindings.findChildViewById(rootView, id);
      if (fabQuestion == null) {
        break missingId;
      }

      id = R.id.iv_home_add_more;
      ImageView ivHomeAddMore = ViewBindings.findChildViewById(rootView, id);
      if (ivHomeAddMore == null) {
        break missingId;
      }

      id = R.id.iv_home_setting;
      ImageView ivHomeSetting = ViewBindings.findChildViewById(rootView, id);
      if (ivHomeSetting == null) {
        break missingId;
      }

      id = R.id.lin_search_device_root;
      LinearLayout linSearchDeviceRoot = ViewBindings.findChildViewById(rootView, id);
      if (linSearchDeviceRoot == null) {
        break missingId;
      }

      id = R.id.lottie_home_search_loading;
      LottieAnimationView lottieHomeSearchLoading = ViewBindings.findChildViewById(rootView, id);
      if (lottieHomeSearchLoading == null) {
        break missingId;
      }

      id = R.id.recycler_view_amr_discover_robot;
      RecyclerView recyclerViewAmrDiscoverRobot = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewAmrDiscoverRobot == null) {
        break missingId;
      }

      id = R.id.smart_refresh_amr_discover_robot;
      SmartRefreshLayout smartRefreshAmrDiscoverRobot = ViewBindings.findChildViewById(rootView, id);
      if (smartRefreshAmrDiscoverRobot == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeed. The cast throws ClassCastException if the
      // layout's top element is not a ConstraintLayout.
      return new ActivitySearchDeviceBinding((ConstraintLayout) rootView, consNoData, fabQuestion, ivHomeAddMore, ivHomeSetting, linSearchDeviceRoot, lottieHomeSearchLoading, recyclerViewAmrDiscoverRobot, smartRefreshAmrDiscoverRobot);
    }
    // The resource name is resolved only on failure, so a successful bind does no name lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
