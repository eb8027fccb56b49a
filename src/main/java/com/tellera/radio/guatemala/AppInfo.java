package com.tellera.radio.guatemala;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The app's name as the launcher shows it.
     */
    public static String getDisplayName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The theme's accent colour (colorAccent).
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorAccent, 0);
    }
}
