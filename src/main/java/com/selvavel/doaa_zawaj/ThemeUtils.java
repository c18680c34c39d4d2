/*
 * Theme lookups built on TypedValue and TypedArray; the colour getters share one private helper
 * that falls back to a given value.
 */
package com.selvavel.doaa_zawaj;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads values from a context's theme. */
public final class ThemeUtils {
    /** The resource an attribute points to, 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving references follows attribute chains to the final value; resourceId stays 0
        // when the attribute holds a literal rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(Context context) {
        // The fallback 0 is a fully transparent colour, returned when the theme lacks
        // textColorPrimary.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or color when the theme has none. */
    public static int getSecondaryTextColor(Context context, int color) {
        return getColor(context, android.R.attr.textColorSecondary, color);
    }

    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        // A colour state list gives its default colour.
        int color = array.getColor(0, fallback);
        // TypedArrays are pooled, so the array is recycled once the colour is read and must not be
        // used afterwards.
        array.recycle();
        return color;
    }
}
