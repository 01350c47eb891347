package com.mivorio.dev341420.app706021;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from a context's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme resource an attribute names, or 0 when the theme doesn't set it. */
    static int getThemeId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int themeId = a.getResourceId(0, 0);
        a.recycle();
        return themeId;
    }

    /** A context that applies the given theme over the context's own. */
    static Context obtainTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getColorFromAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    static int getTextColor(Context context) {
        return getColorFromAttr(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or defaultColor when it sets none. */
    static int getSecondaryTextColor(Context context, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
