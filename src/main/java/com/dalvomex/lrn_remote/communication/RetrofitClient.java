package com.dalvomex.lrn_remote.communication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the web server. The system property lrn_remote.server, when set,
 * replaces the base URL, so that a run can point the app at a server on this machine. Callbacks
 * run on the UI thread.
 */
public class RetrofitClient {
    public static final String SERVER_PROPERTY = "lrn_remote.server";

    public static Retrofit getClient(String baseUrl, Context context) {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(SERVER_PROPERTY, baseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
