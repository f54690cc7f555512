/*
 * View binding for the robot main layout. inflate creates the layout unattached, and bind then
 * resolves the two required children under the root. rootContainer is the root itself rather than
 * a looked-up child, so it and getRoot return the same FrameLayout. BaseVBActivity calls the
 * single-argument inflate reflectively.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

/**
 * Typed references to the views of the activity_robot_main layout. bind() only constructs it once
 * every field is non-null.
 */
public final class ActivityRobotMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout flSplashView;

  @NonNull
  public final LinearLayout linMainWeb;

  @NonNull
  public final FrameLayout rootContainer;

  private ActivityRobotMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout flSplashView, @NonNull LinearLayout linMainWeb, @NonNull FrameLayout rootContainer) {
    this.rootView = rootView;
    this.flSplashView = flSplashView;
    this.linMainWeb = linMainWeb;
    this.rootContainer = rootContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRobotMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRobotMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent argument only supplies layout params here. Attaching is done by addView below, so
    // bind always receives the inflated root.
    View root = inflater.inflate(R.layout.activity_robot_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRobotMainBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // The first lookup that returns null breaks out with id naming that view. The message
    // therefore reports only one missing view, even when several are absent.
    missingId: {
      id = R.id.fl_splash_view;
      FrameLayout flSplashView = ViewBindings.findChildViewById(rootView, id);
      if (flSplashView == null) {
        break missingId;
      }

      id = R.id.lin_main_web;
      LinearLayout linMainWeb = ViewBindings.findChildViewById(rootView, id);
      if (linMainWeb == null) {
        break missingId;
      }

      // No lookup happens here, so this field can never trigger the missing-view error.
      FrameLayout rootContainer = (FrameLayout) rootView;

      return new ActivityRobotMainBinding((FrameLayout) rootView, flSplashView, linMainWeb, rootContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
