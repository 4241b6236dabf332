/*
 * Installs a Timber tree that drops every log call, then stores the application context in a
 * static field so code without its own Context can reach it.
 */
package com.ixbedex.ed2eapp;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import timber.log.Timber;

public class EDPay extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        Timber.plant(new CrashReportingTree());
        appContext = getApplicationContext();
    }

    /**A tree which discards all log output.*/
    private static class CrashReportingTree extends Timber.Tree {
        @Override protected void log(int priority, String tag, @NonNull String message, Throwable t) {
        }
    }
}
