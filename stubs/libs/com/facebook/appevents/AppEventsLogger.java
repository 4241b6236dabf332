/*
 * Stand-in for the Facebook app-events analytics service (com.facebook.android:facebook-core),
 * which cannot start here: events are accepted and sent nowhere.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
    }
}
