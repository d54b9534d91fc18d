/*
 * Stand-in for the push service's SDK (com.igexin), which can't be had here: the app only
 * initialises it, and this stand-in accepts that and does nothing.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
    }
}
