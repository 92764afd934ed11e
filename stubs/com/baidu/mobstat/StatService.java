/*
 * Stand-in for the Baidu statistics SDK (com.baidu.mobstat), an analytics service that is not
 * served here: it only logs the calls the app makes.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void setAuthorizedState(Context context, boolean authorized) {
        Log.i(TAG, "authorized: " + authorized);
    }

    public static void start(Context context) {
        // Only logs; Baidu's real SDK starts collecting statistics here.
        Log.i(TAG, "started for " + context.getPackageName());
    }
}
