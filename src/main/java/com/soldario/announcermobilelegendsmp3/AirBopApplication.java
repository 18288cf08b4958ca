package com.soldario.announcermobilelegendsmp3;

import android.app.Application;

/**
 * Stand-in for the push-notification service's application class, which is not rebuilt here:
 * a plain Application that registers for nothing.
 */
public class AirBopApplication extends Application {
}
