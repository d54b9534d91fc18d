/*
 * Keeps one process-wide map of request fields, such as uid, device and app details, filled from
 * AppInfoHelper when the single instance is first created. getData hands out a copy of the map and
 * setData changes one entry, both under the class lock. setData also saves session, uid, user and
 * client_id back to preferences. Any other key changed through setData lasts only until the
 * process ends.
 */
package com.talritix.driver.config;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 放置从网络请求的时候需要或方便的一些字段
 */

public class RuntimeInfo{

    /**
     * Static and shared by the single instance; every read and write after construction goes
     * through the RuntimeInfo.class lock.
     */
    private static Map<String, String> mData = new HashMap<>();
    /**
     * volatile so that the unlocked null test in getRuntimeInfo never sees a half-built instance.
     */
    private static volatile RuntimeInfo runtimeInfo = null;

    /**
     * Runs inside the class lock in getRuntimeInfo, so filling the map cannot overlap a setData
     * call. Values are read once; later preference changes made without setData are not reflected
     * here.
     */
    private RuntimeInfo(Context context){

        // 用户信息
        mData.put("uid", AppInfoHelper.getUid(context));
        mData.put("clog_id", "");
        mData.put("slog_id", "");

        // app 信息
        mData.put("app_version_code", AppInfoHelper.getAppVersionCode(context));
        mData.put("os_version", String.valueOf(AppInfoHelper.getOSVersionCode()));
        mData.put("os_type", AppInfoHelper.getOSName());
        mData.put("ip", "");

        // 硬件信息
        mData.put("device_id", AppInfoHelper.getDeviceId(context));
        mData.put("device_type", AppInfoHelper.getPhoneBranch());
        mData.put("net_type", "");
        mData.put("location_enable", AppInfoHelper.canSendLocation(context) ? "1" : "0");

        // 个推信息
        mData.put("client_id", AppInfoHelper.getClientId(context));

        // 产品信息
        mData.put("product_name", AppInfoHelper.getProductName());
        mData.put("app_name", AppInfoHelper.getAppVersionName(context));
        mData.put("app_type", AppInfoHelper.getAppBranchName());
        mData.put("domain", AppInfoHelper.getDomainName());
        mData.put("user", AppInfoHelper.getUser(context));

    }

    public Map<String,String> getData() {
        // Copies under the lock, so callers can iterate over or modify the result without touching
        // the shared map.
        Map<String , String> tmp = new HashMap<>();
        synchronized (RuntimeInfo.class) {
            tmp.putAll(mData);
        }
        return tmp;
    }

    /**
     * 修改某一个key的value
     * @param Key key
     * @param Value value
     */
    public void setData(Context context, String Key, String Value) {
        synchronized (RuntimeInfo.class) {

            // 写入内存
            mData.put(Key, Value);
            // The session value is masked as *** in the log; every other value is logged as
            // written.
            Log.e("write", Key + "<>" + (Key.equals(AppInfoHelper.KeySession) ? "***" : Value));

            // 写入文件
            if (Key.equals(AppInfoHelper.KeyUid)) {
                AppInfoHelper.setUid(context, Value);
            } else if (Key.equals(AppInfoHelper.KeyUser)) {
                AppInfoHelper.setUser(context, Value);
            } else if (Key.equals(AppInfoHelper.KeyClientId)) {
                AppInfoHelper.setClientId(context, Value);
            } else if (Key.equals(AppInfoHelper.KeySession)) {
                AppInfoHelper.setSession(context, Value);
            }

        }
    }

    /**
     * 获取自己
     * @return runtimeInfo
     */
    public static RuntimeInfo getRuntimeInfo(Context context) {
        // double check
        if (runtimeInfo == null) {
            synchronized (RuntimeInfo.class) {
                if (runtimeInfo == null) {
                    runtimeInfo = new RuntimeInfo(context);
                }
            }
        }
        // The context from the first call builds the instance; contexts passed on later calls are
        // ignored.
        return runtimeInfo;
    }
}
