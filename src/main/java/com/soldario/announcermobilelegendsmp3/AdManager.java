package com.soldario.announcermobilelegendsmp3;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ads are loaded, so the ad container
 * stays hidden.
 */
public class AdManager {

    public static void initialize(Context context) {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        // Hides the container so no empty space is left where an ad would go; a null container is
        // ignored.
        if (container != null)
            container.setVisibility(View.GONE);
    }

    public static void reset() {
    }
}
