/*
 * Volley string request that sends a shared Cookie header and keeps it in step with the server.
 * The first request built seeds the static header map from the saved session, and every request
 * returns that same map from getHeaders. When a response carries a changed Set-Cookie value,
 * parseNetworkResponse updates the map and saves the value as the session through RuntimeInfo.
 * Following requests, and later app starts, then send the new cookie.
 */
package com.talritix.driver.internet;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.talritix.driver.config.AppInfoHelper;
import com.talritix.driver.config.RuntimeInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalStringRequest extends Request<String> {

    private String Tag = "TAG";
    // Written and read by Volley's network threads at once.
    private static Map<String, String> mHeader = new ConcurrentHashMap<>(1);
    private final Response.Listener<String> mListener;
    private final Map<String, String> mPostParams;
    private Context mContext;
    private RuntimeInfo runtimeInfo;

    public LocalStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Context context, Map<String, String> postParams) {
        super(method, url, errorListener);
        mListener = listener;
        mPostParams = postParams;
        mContext = context;
        runtimeInfo = RuntimeInfo.getRuntimeInfo(mContext);

        // header 中还没有 cookie 时，从本地保存的 session 初始化
        if (! mHeader.containsKey("Cookie")) {
            Log.e(Tag, "init cookie ...");
            mHeader.put("Cookie", AppInfoHelper.getSession(mContext));
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        Log.e(Tag, mHeader.keySet().toString());
        // Returns the shared map itself, not a copy.
        return mHeader;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley builds a POST or PUT body from these parameters; null or empty means no body.
        return mPostParams;
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Decodes using the charset named in Content-Type; Volley's parser falls back to
            // ISO-8859-1 when none is given.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            String h = response.headers.toString();
            Pattern pattern = Pattern.compile("Set-Cookie.*?;");
            Matcher m = pattern.matcher(h);
            if (m.find()) {
                String cookieFromResponse = m.group();
                // The match runs on the map's toString text. For example, "{Set-Cookie=sid=42;
                // path=/}" matches "Set-Cookie=sid=42;", and dropping the first 11 characters
                // ("Set-Cookie=") and the final ";" leaves "sid=42". Only the text up to the first
                // semicolon is kept, and a value without a semicolon is not matched.
                cookieFromResponse = cookieFromResponse.substring(11, cookieFromResponse.length() - 1);
                // Writes only when the value has changed, which avoids a preference write on every
                // response.
                if (! cookieFromResponse.equals(mHeader.get("Cookie"))){
                    Log.e("Tag", "Cookie updated");
                    mHeader.put("Cookie", cookieFromResponse);
                    runtimeInfo.setData(mContext, AppInfoHelper.KeySession, cookieFromResponse);
                }
            }
        } catch (Exception e) {
            // On any failure the body is decoded with the platform default charset and is still
            // delivered as a success.
            parsed = new String(response.data);
            Log.e("Error!", parsed);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
