/*
 * Stand-in for the ad service, which is not rebuilt here: no network and no ad SDK. It only logs,
 * after the given delay, that an ad would show.
 */
package com.jallevan.hurdygurdy;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class GAdv {

    private static final String TAG = "GAdv";

    private final Handler handler = new Handler();

    public GAdv(Activity activity) {
    }

    public void showAD(int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "an ad would show here");
            }
        }, delay);
    }
}
