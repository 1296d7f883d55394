/*
 * Turns an index of the activity_000_classes string array into the label the manifest gives that
 * screen. It does this by resolving the array entry to a full class name and asking the
 * PackageManager for its ActivityInfo. toClassName is shared with AndromoActivity.ParentNavigator,
 * so both read the array's names by one rule. Every lookup failure yields an empty string instead
 * of an exception.
 */
package com.pelvitix.mclan.elyna.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * The names of the app's screens.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The manifest label of the screen at that index of activity_000_classes; "" when the index
     * is invalid or the screen is unknown.
     */
    public static String getName(Context context, int index) {
        if (context == null) {
            return "";
        }
        String[] classes;
        try {
            classes = context.getResources().getStringArray(R.array.activity_000_classes);
        } catch (Resources.NotFoundException e) {
            return "";
        }
        // An empty or null entry counts as an unknown screen, the same as an index outside the
        // array.
        if (index < 0 || index >= classes.length || classes[index] == null || classes[index].length() == 0) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ActivityInfo info = packageManager.getActivityInfo(
                    new ComponentName(context.getPackageName(), toClassName(context, classes[index])), 0);
            CharSequence label = info.loadLabel(packageManager);
            return label != null ? label.toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * A name of activity_000_classes as a full class name: a plain name is in the app's package.
     */
    static String toClassName(Context context, String name) {
        if (name.startsWith(".")) {
            return context.getPackageName() + name;
        }
        // With app package p: ".Main" gives p.Main, "Main" gives p.Main, and "x.y.Main" already
        // contains a dot, so it is kept as it is.
        return name.indexOf('.') >= 0 ? name : context.getPackageName() + "." + name;
    }
}
