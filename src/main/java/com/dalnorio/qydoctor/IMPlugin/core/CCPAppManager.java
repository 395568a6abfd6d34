package com.dalnorio.qydoctor.IMPlugin.core;

import android.content.Context;
import android.util.Log;

/**
 * Gives access to the application context. Nothing sets it from outside, so it is looked up from
 * the running process each time.
 */
public class CCPAppManager {

    private static final String TAG = "CCPAppManager";

    /**
     * ActivityThread.currentApplication() answers the process's Application, in an app process as
     * under Robolectric. Returns null when it cannot be found.
     */
    public static Context getContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "getContext:error:" + e);
        }
        return null;
    }
}
