package com.tellera.radio.guatemala;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it loads no ads and leaves the
 * ad container empty, so that the screens' calls run.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadInto(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
