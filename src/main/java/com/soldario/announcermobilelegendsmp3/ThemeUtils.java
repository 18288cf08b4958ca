package com.soldario.announcermobilelegendsmp3;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values from the current theme.
 */
public class ThemeUtils {

    /**
     * The resource id a theme attribute points to, or 0 when it points to none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not followed, so the attribute's own resource id is returned; only a
        // reference counts.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    /**
     * The colour a theme attribute gives, or 0 when it gives none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed to the final value.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        // Otherwise the value is a colour state list, and its default colour is used. A colour
        // that resolves to 0 is indistinguishable from none.
        return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId).getDefaultColor() : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTitleTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the fallback when it has none.
     */
    public static int getSubtitleTextColor(Context themedContext, int fallbackColor) {
        int color = resolveColor(themedContext, android.R.attr.textColorSecondary);
        // A theme colour of 0, fully transparent, also gives the fallback.
        return color != 0 ? color : fallbackColor;
    }
}
