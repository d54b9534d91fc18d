/*
 * Reads and switches the device's mobile data setting and reads whether the GPS provider is on.
 * From API 26 the public TelephonyManager calls are used. Older releases look up
 * ConnectivityManager methods by name and invoke them by reflection. Failures are logged rather
 * than thrown.
 */
package com.talritix.driver.utility;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 移动数据与 GPS 的系统状态
 */
public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    /**
     * 移动数据是否打开。Android 8.0 起由 TelephonyManager 提供，之前由 ConnectivityManager 的隐藏方法提供，arg 为其参数
     */
    public static boolean getMobileDataState(Context context, Object[] arg) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The reflective result is a boxed Boolean, unboxed by the cast. arg becomes the
            // invocation's arguments, so it must fit the method's empty parameter list, or the
            // call throws and the catch below returns false.
            return (Boolean) cm.getClass().getMethod("getMobileDataEnabled").invoke(cm, arg);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * 打开或关闭移动数据
     */
    public static void setMobileData(Context context, boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(enabled);
            } else {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // boolean.class selects the overload with a primitive parameter, and enabled is
                // boxed by invoke.
                cm.getClass().getMethod("setMobileDataEnabled", boolean.class).invoke(cm, enabled);
            }
        } catch (Exception e) {
            // Only logged, so the caller gets no sign that the setting stayed unchanged.
            Log.e(TAG, e.toString());
        }
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reports only whether the GPS provider is enabled in settings, not whether a position fix
        // exists.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
