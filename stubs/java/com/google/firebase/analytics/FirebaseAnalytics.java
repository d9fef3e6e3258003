// Stand-in for Firebase Analytics: events are only written to the log (tag "FirebaseAnalytics"),
// as "NAME key1=value1, key2=value2" with the keys sorted.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    @SuppressWarnings("deprecation") // Bundle.get(String): the values may be of any type
    public void logEvent(String name, Bundle params) {
        StringBuilder message = new StringBuilder(name);
        if (params != null && !params.isEmpty()) {
            message.append(' ');
            boolean first = true;
            for (String key : new TreeSet<>(params.keySet())) {
                if (!first) {
                    message.append(", ");
                }
                first = false;
                message.append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, message.toString());
    }
}
