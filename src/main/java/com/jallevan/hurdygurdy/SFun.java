package com.jallevan.hurdygurdy;

import android.app.Activity;

/**
 * MainActivity creates one and keeps it in sFun; nothing in the app calls it further.
 */
public class SFun {

    public SFun(Activity activity) {
    }
}
