/*
 * Finds the app's display name: the string resource when a positive id is given, otherwise the
 * package manager's label for the application info.
 */
package com.talnolix.balkisee;

import android.content.Context;

/**
 * The app name that the share text uses when a track gives none.
 */
final class AppLabel {
    /** The string resource of the application label; 0 when the label is not a resource. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string resId, or the package manager's application label when resId is 0 or -1. */
    static String getAppName(Context context, int resId) {
        // Only positive ids are looked up, so both 0 and -1 fall back to the package manager.
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
