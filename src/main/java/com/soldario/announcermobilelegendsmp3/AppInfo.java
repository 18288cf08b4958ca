package com.soldario.announcermobilelegendsmp3;

import android.content.Context;

/**
 * The app's name.
 */
public class AppInfo {

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, or the app's label when the id is 0.
     */
    public static String getName(Context context, int labelResId) {
        // labelRes is 0 when the label is a plain string, so the label is read through the package
        // manager instead.
        if (labelResId == 0)
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        return context.getString(labelResId);
    }
}
