/*
 * Installs MultiDex when the base context attaches, before onCreate runs. onCreate then stores the
 * resources and application context in static fields and initializes AdManager. getAppContext
 * returns null until onCreate has run, and applyConsent needs that stored context to start
 * analytics.
 */
package com.soldario.announcermobilelegendsmp3;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * When optedOut is true, analytics is shut down; when it is false, analytics is initialized
     * with the stored application context.
     */
    static void applyConsent(boolean optedOut) {
        if (optedOut)
            AnalyticsManager.shutdown();
        else
            AnalyticsManager.init(appContext);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Make the application context accessible anywhere
        resources = getResources();
        appContext = getApplicationContext();

        AdManager.initialize(this);
    }
}
