package com.pelvitix.mclan.elyna.app;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which is not rebuilt: the ad area only gets a plain "Ad"
 * placeholder, once, and refresh does nothing.
 */
public final class AdLoader {

    private static final String PLACEHOLDER_TAG = "AdLoader.placeholder";

    private AdLoader() {
    }

    /**
     * Puts the placeholder into the ad area once; a null area is ignored.
     */
    public static void showBanner(Activity activity, LinearLayout layout) {
        if (activity == null || layout == null || layout.findViewWithTag(PLACEHOLDER_TAG) != null) {
            return;
        }
        TextView placeholder = new TextView(activity);
        placeholder.setTag(PLACEHOLDER_TAG);
        placeholder.setText(R.string.ad_placeholder);
        placeholder.setGravity(Gravity.CENTER);
        int padding = Math.round(8 * activity.getResources().getDisplayMetrics().density);
        placeholder.setPadding(padding, padding, padding, padding);
        layout.addView(placeholder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Reloads the ads: nothing to reload.
     */
    public static void refresh() {
    }
}
