package com.soldario.announcermobilelegendsmp3;

import android.os.AsyncTask;

/**
 * A lookup that runs off the main thread and reports back on it; the screens keep the running one
 * so they can cancel it.
 */
public abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {
}
