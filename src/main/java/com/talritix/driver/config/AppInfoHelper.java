/*
 * Stores login and device settings in one shared preferences file named "settings" and reports
 * fixed app and device facts. Each getter opens the file and returns the stored string, or an
 * empty string when the key is missing. Each setter writes one key with apply(). hasUserLogin,
 * logout and the location flag combine several of these keys, and setSendLocation also pushes its
 * value into the RuntimeInfo map so later requests see it. RuntimeInfo reads most of these values
 * once, when it is first built.
 */
package com.talritix.driver.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 放置app info helper
 */
public class AppInfoHelper {

    /************************
     * 常量
     ************************/
    public static final String SPTagName = "settings";
    /**
     * The stored marker for a refusal; setSendLocation writes this exact literal when sending is
     * turned off.
     */
    private static final String ValueSendLocationRefuse = "No";

    /**
     * Key names inside the "settings" file. RuntimeInfo.setData compares its keys against
     * KeySession, KeyUid, KeyUser and KeyClientId to decide which values to persist.
     */
    public static final String KeySession = "session";
    public static final String KeyClientId = "client_id";
    public static final String KeyUser = "user";
    public static final String KeyIPList = "ip_list";
    public static final String KeyUid = "uid";
    public static final String KeySendLocation = "send_location";

    /************************
     * 静态常量的getter，setter方法
     ************************/
    public static String getSession(Context context) {
        // Returns an empty string if no session was ever saved; LocalStringRequest sends this
        // value as the Cookie header.
        SharedPreferences sp = context.getSharedPreferences(AppInfoHelper.SPTagName, Context.MODE_MULTI_PROCESS);
        String s = sp.getString(AppInfoHelper.KeySession, "");
        return s;
    }
    public static void setSession(Context context, String session) {
        SharedPreferences.Editor ed = context.getSharedPreferences(AppInfoHelper.SPTagName, Context.MODE_MULTI_PROCESS).edit();
        ed.putString(AppInfoHelper.KeySession, session);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        ed.apply();
    }

    public static String getClientId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AppInfoHelper.SPTagName, Context.MODE_MULTI_PROCESS);
        String s = sp.getString(AppInfoHelper.KeyClientId, "");
        return s;
    }
    public static void setClientId(Context context, String clientId) {
        SharedPreferences.Editor ed = context.getSharedPreferences(AppInfoHelper.SPTagName, Context.MODE_MULTI_PROCESS).edit();
        ed.putString(AppInfoHelper.KeyClientId, clientId);
        ed.apply();
    }

    public static String getUser(Context context){
        SharedPreferences sp = context.getSharedPreferences(AppInfoHelper.SPTagName, Context.MODE_MULTI_PROCESS);
        String s = sp.getString(AppInfoHelper.KeyUser, "");
        return s;
    }
    public static void setUser(Context context, String user) {
        SharedPreferences.Editor ed = context.getSharedPreferences(AppInfoHelper.SPTagName, Context.MODE_MULTI_PROCESS).edit();
        ed.putString(AppInfoHelper.KeyUser, user);
        ed.apply();
    }

    public static String[] getIPList(Context context){
        SharedPreferences sp = context.getSharedPreferences(AppInfoHelper.SPTagName, Context.MODE_MULTI_PROCESS);
        String s = sp.getString(AppInfoHelper.KeyIPList, "");
        // An unset key gives a one-element array holding "", while a value of only commas gives an
        // empty array; NetTask's fallback logic handles both shapes.
        return s.split(",");
    }
    public static void setIPList(Context context, String IPList) {
        SharedPreferences.Editor ed = context.getSharedPreferences(AppInfoHelper.SPTagName, Context.MODE_MULTI_PROCESS).edit();
        ed.putString(AppInfoHelper.KeyIPList, IPList);
        ed.apply();
    }

    public static String getUid(Context context){
        SharedPreferences sp = context.getSharedPreferences(AppInfoHelper.SPTagName, Context.MODE_MULTI_PROCESS);
        String s = sp.getString(AppInfoHelper.KeyUid, "");
        return s;
    }
    public static void setUid(Context context, String uid) {
        SharedPreferences.Editor ed = context.getSharedPreferences(AppInfoHelper.SPTagName, Context.MODE_MULTI_PROCESS).edit();
        ed.putString(AppInfoHelper.KeyUid, uid);
        ed.apply();
    }

    /************************
     * 动态字段
     ************************/

    public static boolean hasUserLogin(Context context) {
        // A user counts as logged in only when session, user and uid are all non-empty. logout
        // clears user and uid but keeps the session, and that is enough to make this false.
        SharedPreferences sp = context.getSharedPreferences(AppInfoHelper.SPTagName, Context.MODE_MULTI_PROCESS);
        Log.e(AppInfoHelper.KeyUser, sp.getString(AppInfoHelper.KeyUser, ""));
        return !(sp.getString(AppInfoHelper.KeySession, "").equals("") || sp.getString(AppInfoHelper.KeyUser, "").equals("") || sp.getString(AppInfoHelper.KeyUid, "").equals(""));
    }

    public static void logout(Context context) {
        SharedPreferences.Editor ed = context.getSharedPreferences(AppInfoHelper.SPTagName, Context.MODE_MULTI_PROCESS).edit();
        ed.putString(AppInfoHelper.KeyUid, "");
        ed.putString(AppInfoHelper.KeyUser, "");
        // Clearing send_location to empty makes canSendLocation return true again for the next
        // user.
        ed.putString(AppInfoHelper.KeySendLocation, "");
        ed.apply();
    }

    /**
     * Fixed values that RuntimeInfo sends to the server as app_type, os_type, domain and
     * product_name.
     */
    public static String getAppBranchName() {
        return "RedBull";
    }

    public static String getOSName() {
        return "Android";
    }

    public static int getOSVersionCode() {
        return Build.VERSION.SDK_INT ;
    }

    public static String getPhoneBranch() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Joins the device id and SIM serial with "_"; a missing SIM serial leaves a trailing
        // underscore, for example "abc_".
        return tm.getDeviceId() + "_" + (tm.getSimSerialNumber() == null ? "" : tm.getSimSerialNumber());
    }

    public static String getDomainName() {
        return "logistics.example";
    }

    public static String getProductName() {
        return "driver";
    }

    /**
     * Returns "" if the package cannot be found, so the app_version_code field is then sent empty.
     */
    public static String getAppVersionCode(Context context) {
        String res = "";
        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            res = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getAppVersionCode", e.toString());
        }

        return res;

    }

    public static String getAppVersionName(Context context) {
        String res = "";
        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            res = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getAppVersionName", e.toString());
        }

        return res;

    }

    public static boolean canSendLocation(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AppInfoHelper.SPTagName, Context.MODE_MULTI_PROCESS);
        String s = sp.getString(AppInfoHelper.KeySendLocation, "");
        // A missing key reads as "", which does not equal "No", so location sending is allowed by
        // default.
        return !s.equals(AppInfoHelper.ValueSendLocationRefuse);
    }

    public static void setSendLocation(Context context, boolean sendLocation) {
        SharedPreferences.Editor ed = context.getSharedPreferences(AppInfoHelper.SPTagName, Context.MODE_MULTI_PROCESS).edit();
        ed.putString(AppInfoHelper.KeySendLocation, sendLocation ? "Yes" : "No");
        ed.apply();
        // The RuntimeInfo copy is set to "1" or "0". setData does not persist location_enable, so
        // the preference write above is what keeps the setting across restarts. If RuntimeInfo is
        // built here for the first time, its constructor already reads the new value, because
        // apply() has updated memory.
        RuntimeInfo.getRuntimeInfo(context).setData(context, "location_enable", sendLocation ? "1" : "0");
    }
}
