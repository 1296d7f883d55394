/*
 * Resolves attributes of a context's theme into resource ids and colours. Every method returns 0
 * or a caller-given fallback instead of throwing when the context is null, the attribute id is 0,
 * or the theme has no value for it. getThemeResId reads the resolved TypedValue. The public colour
 * getters all pass through the package-private getColor, which reads a one-entry styled-attribute
 * array and hands it back in every case.
 */
package com.pelvitix.mclan.elyna.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id (for example a style) the theme gives the attribute; 0 when absent.
     */
    public static int getThemeResId(Context context, int attr) {
        if (context == null || attr == 0) {
            return 0;
        }
        TypedValue value = new TypedValue();
        // With resolveRefs true, the lookup follows references to the final value; false means the
        // theme has no entry for the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A value that came from a resource carries its id here, which is preferred over the raw
        // data.
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        // A reference that could not be followed still keeps its target id in data; any other
        // type, such as an inline colour, gives 0.
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The context with the given style applied over its theme.
     */
    public static Context createThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /**
     * The theme's primary text colour (black when absent).
     */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's secondary text colour, or fallback when absent.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour the theme gives the attribute (a colour state list gives its default colour); 0
     * when absent.
     */
    public static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    static int getColor(Context context, int attr, int fallback) {
        if (context == null || attr == 0) {
            return fallback;
        }
        // The array is built for this single attribute, so index 0 is always it.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.hasValue(0) ? array.getColor(0, fallback) : fallback;
        } catch (UnsupportedOperationException e) {
            return fallback;
        } finally {
            // Recycled in finally, so the array is released on the normal, fallback and exception
            // paths alike.
            array.recycle();
        }
    }
}
