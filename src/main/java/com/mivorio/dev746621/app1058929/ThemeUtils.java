package com.mivorio.dev746621.app1058929;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.DisplayMetrics;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    // The resource id that the theme gives the attribute, or 0.
    static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs follows references to the final resource. A theme without the attribute
        // gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * 0 (transparent) when the theme has no such colour.
     */
    static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    // The primary text colour of the context's theme: the colour that stands out on its background.
    static int getContrastColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    // The secondary text colour of the context's theme, or the given colour where it has none.
    static int getInactiveColor(Context context, int color) {
        return resolveColor(context, android.R.attr.textColorSecondary, color);
    }

    static boolean isAdaptiveColumns(Context context) {
        // The value can differ by configuration, through resource qualifiers.
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    // The width of the display in its portrait orientation.
    static int getDisplayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side, so the result does not change with rotation, e.g. 1080x1920 or
        // 1920x1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        // The attribute is read from the context's theme. The array is recycled in finally, even
        // when getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
