package com.fenvetor.newjersey;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads theme attributes: the style an attribute names, and text colours of a themed context.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that the attribute holds in the context's theme, 0 when it is unset. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the themed context. */
    static int getTextColor(Context themed) {
        return getTintColor(themed, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** The secondary text colour of the themed context, or fallback when the theme has none. */
    static int getTintColor(Context themed, int fallback) {
        return getTintColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTintColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
