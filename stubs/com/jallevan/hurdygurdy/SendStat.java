/*
 * Stand-in for the stats service, which is not rebuilt here: no network. It only logs that a stats
 * request would be sent and, after the given delay, that its ad would show.
 */
package com.jallevan.hurdygurdy;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class SendStat {

    private static final String TAG = "SendStat";

    private final Handler handler = new Handler();

    public SendStat(Activity activity) {
    }

    public void requestData() {
        Log.i(TAG, "stats data would be requested here");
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
