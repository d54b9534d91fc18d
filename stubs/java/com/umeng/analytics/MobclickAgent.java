/*
 * Stand-in for the analytics SDK (com.umeng), which can't be had here: the app reports page and
 * session starts and ends, and this stand-in accepts them and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }
}
