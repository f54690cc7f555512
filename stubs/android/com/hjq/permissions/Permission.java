// Stand-in for the XXPermissions library (not served by any registry here): only the members this app calls.
package com.hjq.permissions;

/** Permission names. */
public final class Permission {
    public static final String CAMERA = "android.permission.CAMERA";

    private Permission() {
    }
}
