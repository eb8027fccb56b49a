package com.tellera.radio.guatemala;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one (ConnectivityUtil,
 * AudioCacheMap).
 */
public class RadioApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
