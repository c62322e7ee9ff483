package com.fenvetor.newjersey;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service (no ad library is part of this build): it loads and shows no ads,
 * and hides the screens' ad container.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadAd(Activity activity, ViewGroup container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
