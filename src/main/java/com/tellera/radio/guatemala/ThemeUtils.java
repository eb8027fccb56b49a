/*
 * Reads colours and resource ids from a context's theme attributes and wraps a context in another
 * theme; each lookup falls back to a given value, or 0, when the theme leaves the attribute unset.
 */
package com.tellera.radio.guatemala;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving references follows an attribute that points at another attribute down to the
        // final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    public static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, fallback);
        // The colour is read before recycling, since the array must not be used after recycle.
        values.recycle();
        return color;
    }
}
