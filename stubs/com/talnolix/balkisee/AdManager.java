package com.talnolix.balkisee;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's link to an ad service, which is not part of this project. It shows no
 * ad: loadContentAd hides the ad layout, and refresh does nothing.
 */
final class AdManager {
    /** The layout may be null. */
    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
