// A stand-in for the ad network, not the real one: this build shows no ads.
package com.selvavel.doaa_zawaj;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {
    /** Leaves the ad container empty and gone. */
    public static void setupAds(Activity activity, LinearLayout container) {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    public static void reset() {
    }
}
