package com.soldario.announcermobilelegendsmp3;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionInfo {

    /**
     * Returns the app's versionName from its manifest, or "" when it has none.
     */
    public static String getVersionName(Context context) {
        try {
            // Looking up the app's own package; the NameNotFoundException is still handled with
            // "".
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
