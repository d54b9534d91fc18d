/*
 * On each start command the service refreshes the stored backup IP list, reports online info and
 * restarts a location loop that submits every LOCATION_INTERVAL when AppInfoHelper allows it. All
 * requests go through report, which wraps NetTask over one Volley queue created in onCreate and
 * stopped in onDestroy.
 */
package com.talritix.driver.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.talritix.driver.config.AppInfoHelper;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.internet.NetTask;
import com.talritix.driver.module.protocol.ProtocolUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台核心服务，运行在 ":CoreService" 进程：
 * 启动时获取备用 IP 列表并保存，上报在线信息；允许发送位置时定时上报位置
 */
public class CoreService extends Service {

    private final String TAG = "CoreService";

    // 位置上报间隔
    private static final long LOCATION_INTERVAL = 5 * 60 * 1000;

    private RequestQueue mQueue;
    private RuntimeInfo runtimeInfo;
    /**
     * Created with the service, so locationTask runs on the thread that created it.
     */
    private Handler mHandler = new Handler();

    private Runnable locationTask = new Runnable() {
        @Override
        public void run() {
            if (AppInfoHelper.canSendLocation(CoreService.this)) {
                report(NetTask.APIAction.LOCATION_SUBMIT, null);
            }
            // Reschedules itself whether or not a report was sent, so the loop runs until
            // removeCallbacks in onStartCommand or onDestroy.
            mHandler.postDelayed(this, LOCATION_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mQueue = Volley.newRequestQueue(this);
        runtimeInfo = RuntimeInfo.getRuntimeInfo(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 备用 IP 列表，NetTask 请求失败时从中选取
        report(NetTask.APIAction.IP_LIST, new NetTask.Listener() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = ProtocolUtility.extractData(response);
                    // Only status 0 replaces the stored list; a null result or any other status
                    // leaves the previous list in place.
                    if (result != null && result.getInt("status") == 0) {
                        JSONArray ips = result.getJSONObject("data").getJSONArray("result");
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < ips.length(); i++) {
                            // Joins the entries with commas, e.g. ["ip1", "ip2"] becomes
                            // "ip1,ip2".
                            sb.append(i == 0 ? "" : ",").append(ips.getString(i));
                        }
                        AppInfoHelper.setIPList(CoreService.this, sb.toString());
                    }
                } catch (Exception e) {
                    // A malformed response is only logged; the stored list stays as it was.
                    Log.e(TAG, e.toString());
                }
            }
        });
        report(NetTask.APIAction.ONLINE_INFO, null);

        // Removing first keeps repeated start commands from running two loops; post runs the first
        // location check right away.
        mHandler.removeCallbacks(locationTask);
        mHandler.post(locationTask);
        // The system may recreate the service after killing it; the intent is not read, so a
        // redelivery without one works the same.
        return START_STICKY;
    }

    /**
     * Sends a GET for the action with the current runtime data; the listener may be null, and
     * errors are only logged with the action number.
     */
    private void report(final int action, final NetTask.Listener listener) {
        new NetTask(Request.Method.GET, action, mQueue, this, new NetTask.Listener() {
            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        }, new NetTask.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, action + " " + error);
            }
        }, runtimeInfo.getData(), null).start();
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(locationTask);
        // Stops the queue's dispatchers so no request is handled after the service is gone.
        mQueue.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns null.
        return null;
    }
}
