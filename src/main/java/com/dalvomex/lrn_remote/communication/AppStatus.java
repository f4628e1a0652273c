/*
 * Reports whether the phone has a connected active network, through a single shared instance.
 */
package com.dalvomex.lrn_remote.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a network connection.
 */
public class AppStatus {
    private static AppStatus instance = new AppStatus();
    private Context context;

    public static AppStatus getInstance(Context context) {
        // Each call replaces the stored context with the application context, so the instance
        // never holds on to an activity.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
