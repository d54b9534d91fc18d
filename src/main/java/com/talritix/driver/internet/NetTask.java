/*
 * Builds one API request from an action code and parameter maps, queues it on a Volley
 * RequestQueue and reports the outcome to the caller's listeners. start() posts a message to a
 * Handler, which builds the URL from the current base path and adds a LocalStringRequest to the
 * queue. If the request fails for any reason other than having no connection, the error listener
 * switches the base path to a random address from the stored IP list and posts a retry. The next
 * failure, or the lack of a usable address, goes to the caller's error listener. Because
 * requestHasRetry is never reset, each task makes at most one fallback attempt.
 */
package com.talritix.driver.internet;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talritix.driver.config.AppInfoHelper;

import java.util.Map;
import java.util.Random;

public class NetTask {

	/**
	 * Message codes for mHandler. Both lead to the same queueing step; the retry differs only in
	 * using the changed WebSitePath.
	 */
	private static final int EVENT_START = 0;
	private static final int EVENT_RETRY = 1;
	private String Tag = this.getClass().getName();
    private RequestQueue mRequestQueue;
    private int Method;
    private Context mContext;
    private Listener clientListener;
    private ErrorListener clientErrorListener;
	/**
	 * Set on the first error that is not a connection error and never cleared, which limits the
	 * task to one fallback address.
	 */
	private boolean requestHasRetry = false;
	private Map<String, String> urlParams;
	private Map<String, String> postParams;
	private int Action;


	/**
	 * Only stores its arguments; nothing is sent until start(). urlParams must be non-null,
	 * because getUrl reads from it for every action.
	 */
	public NetTask(int Method, int Action, RequestQueue mRequestQueue, Context context,
                   Listener listener, ErrorListener errorListener, Map<String,String> urlParams,
				   Map<String,String> postParams) {
		this.Method = Method;
        this.Action = Action;
		this.mContext = context;
        this.mRequestQueue = mRequestQueue;
        this.clientListener = listener;
		this.clientErrorListener = errorListener;
		this.urlParams = urlParams;
		this.postParams = postParams;
	}

	public void start() {
		// Goes through the handler, so the request is queued on the looper thread that created
		// this NetTask.
		mHandler.sendEmptyMessage(EVENT_START);
	}


	// 基础的URL，重试时会换成 IP 列表中的地址
	private String WebSitePath = BaseDomainUrl;
	/**
	 * The no-argument Handler binds to the current thread's Looper, so a NetTask must be created
	 * on a thread that has one, such as the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
            case EVENT_START:
                addTask2Queue(getUrl(Action, WebSitePath));
                break;
            case EVENT_RETRY:
                addTask2Queue(getUrl(Action, WebSitePath));
                break;
            default:
                break;
			}
		}
	};

    private Response.Listener<String> mListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.e("RECV", response);
            // Success passes straight through; the body is not inspected here, so error text from
            // the server reaches clientListener as a normal response.
            clientListener.onResponse(response);
        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
            // A missing connection is reported at once, since another address would not help.
            if (error instanceof NoConnectionError){
                clientErrorListener.onErrorResponse(error);
            } else if (! requestHasRetry) {
				requestHasRetry = true;
				String[] IPs = AppInfoHelper.getIPList(mContext);
                if (IPs.length > 0) {
                    WebSitePath = "http://" + IPs[new Random().nextInt(IPs.length)];
                    if (WebSitePath.length() > 10) {
                        mHandler.sendEmptyMessage(EVENT_RETRY);
                    } else {
                        clientErrorListener.onErrorResponse(error);
                    }
                } else {
                    // Reached when the stored list holds only commas, which splits to an empty
                    // array.
                    clientErrorListener.onErrorResponse(error);
                }
			} else {
                clientErrorListener.onErrorResponse(error);
			}
		}
	};

	private void addTask2Queue(String url) {
		Log.e("addTask2Queue", "[Request]" + url);
        LocalStringRequest stringRequest = new LocalStringRequest(Method, url, mListener, mErrorListener, mContext, postParams);
		// Uses an 8 s initial timeout and two Volley retries. With multiplier 1.0, Volley doubles
		// the timeout on each retry (8, 16, then 32 s) before mErrorListener sees the error.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 2, 1.0F));
		// Tags the request with its action code, so callers can cancel all requests for one action
		// through the queue.
		stringRequest.setTag(Action);
        mRequestQueue.add(stringRequest);
	}

	/**
	 * Builds the twelve shared query fields in a fixed order, using names that RuntimeInfo fills.
	 * A missing key encodes to an empty value, for example "ip=" when ip is absent.
	 */
	private String getCommonParams(Map<String, String> urlParams) {
        return "uid=" + UrlCharset.encode(urlParams.get("uid")) +
                "&clog_id=" + UrlCharset.encode(urlParams.get("clog_id")) +
                "&slog_id=" + UrlCharset.encode(urlParams.get("slog_id")) +
                "&app_version_code=" + UrlCharset.encode(urlParams.get("app_version_code")) +
                "&os_version=" + UrlCharset.encode(urlParams.get("os_version")) +
                "&os_type=" + UrlCharset.encode(urlParams.get("os_type")) +
                "&ip=" + UrlCharset.encode(urlParams.get("ip")) +
                "&device_id=" + UrlCharset.encode(urlParams.get("device_id")) +
                "&device_type=" + UrlCharset.encode(urlParams.get("device_type")) +
                "&net_type=" + UrlCharset.encode(urlParams.get("net_type")) +
                "&location_enable=" + UrlCharset.encode(urlParams.get("location_enable")) +
                "&client_id=" + UrlCharset.encode(urlParams.get("client_id"));
	}

    private String getUrl(int Action, String BasePath) {
        // Each path constant ends with "?", so the first field follows it directly; an unknown
        // action leaves the URL as "".
        String Url = "";

        switch (Action) {
            // The IP list query omits the common fields and sends only domain and product_name.
            case APIAction.IP_LIST:
                Url = BasePath + UrlCheckIpList + "domain=" + UrlCharset.encode(urlParams.get("domain")) +
                        "&product_name=" + UrlCharset.encode(urlParams.get("product_name"));
                break;
            case APIAction.CHECK_UPDATE:
                Url = BasePath + UrlCheckUpdate + getCommonParams(urlParams) +
                        "&product_name=" + UrlCharset.encode(urlParams.get("product_name")) +
                        "&app_name=" + UrlCharset.encode(urlParams.get("app_name")) +
                        "&app_type=" + UrlCharset.encode(urlParams.get("app_type"));
                break;
            case APIAction.AUTH_SMS:
                Url = BasePath + UrlLoginGetAuthCode + getCommonParams(urlParams) +
                        "&phone=" + UrlCharset.encode(urlParams.get("phone"));
                break;
            case APIAction.AUTH_VOICE:
                Url = BasePath + UrlLoginGetVoiceAuthCode + getCommonParams(urlParams) +
                        "&phone=" + UrlCharset.encode(urlParams.get("phone"));
                break;
            case APIAction.AUTH_LOGIN:
                Url = BasePath + UrlLogin + getCommonParams(urlParams) +
                        "&phone=" + UrlCharset.encode(urlParams.get("phone")) +
                        "&auth_code=" + UrlCharset.encode(urlParams.get("auth_code"));
                break;
            case APIAction.AUTH_LOGOUT:
                Url = BasePath + UrlLogout + getCommonParams(urlParams);
                break;
            case APIAction.USER_INFO_CHECK_LAST_TIME:
                Url = BasePath + UrlCheckUserInfo + getCommonParams(urlParams);
                break;
            case APIAction.USER_INFO_GET:
                Url = BasePath + UrlGetUserInfo + getCommonParams(urlParams);
                break;
            case APIAction.USER_INFO_SUBMIT:
                Url = BasePath + UrlPostUserInfo + getCommonParams(urlParams) +
                        "&name=" + UrlCharset.encode(urlParams.get("name")) +
                        "&phone=" + UrlCharset.encode(urlParams.get("phone")) +
                        "&addr=" + UrlCharset.encode(urlParams.get("addr")) +
                        "&description=" + UrlCharset.encode(urlParams.get("description")) +
                        "&time=" + UrlCharset.encode(urlParams.get("time"));
                break;
            case APIAction.CONTACT_LIST:
                Url = BasePath + UrlGetContacts + getCommonParams(urlParams);
                break;
            case APIAction.CONTACT_DETAIL:
                Url = BasePath + UrlGetContactsDetails + getCommonParams(urlParams) +
                        "&page_no=" + UrlCharset.encode(urlParams.get("page_no")) +
                        "&corp_id=" + UrlCharset.encode(urlParams.get("corp_id"));
                break;
            case APIAction.WAYBILL_DOING_LIST:
                Url = BasePath + UrlGetInProgressList + getCommonParams(urlParams) +
                        "&page_no=" + UrlCharset.encode(urlParams.get("page_no"));
                break;
            case APIAction.WAYBILL_TODO_LIST:
                Url = BasePath + UrlGetLoadingList + getCommonParams(urlParams) +
                        "&page_no=" + UrlCharset.encode(urlParams.get("page_no"));
                break;
            case APIAction.WAYBILL_DONE_LIST:
                Url = BasePath + UrlGetFinishedList + getCommonParams(urlParams) +
                        "&page_no=" + UrlCharset.encode(urlParams.get("page_no"));
                break;
            case APIAction.SETTLEMENT_UNPAID_LIST:
                Url = BasePath + UrlGetCorpsUnpaid + getCommonParams(urlParams) +
                        "&page_no=" + UrlCharset.encode(urlParams.get("page_no"));
                break;
            case APIAction.SETTLEMENT_UNPAID_DETAIL_LIST:
                Url = BasePath + UrlGetAccountUnpaid + getCommonParams(urlParams) +
                        "&page_no=" + UrlCharset.encode(urlParams.get("page_no")) +
                        "&corp_id=" + UrlCharset.encode(urlParams.get("corp_id"));
                break;
            case APIAction.SETTLEMENT_PAID_LIST:
                Url = BasePath + UrlGetCorpsPaid + getCommonParams(urlParams) +
                        "&page_no=" + UrlCharset.encode(urlParams.get("page_no"));
                break;
            case APIAction.SETTLEMENT_PAID_DETAIL_LIST:
                Url = BasePath + UrlGetAccountPaid + getCommonParams(urlParams) +
                        "&page_no=" + UrlCharset.encode(urlParams.get("page_no")) +
                        "&corp_id=" + UrlCharset.encode(urlParams.get("corp_id"));
                break;
            case APIAction.ORDER_DETAILS:
                Url = BasePath + UrlGetOrdersDetails + getCommonParams(urlParams) +
                        "&carrecord_id=" + UrlCharset.encode(urlParams.get("carrecord_id"));
                break;
            case APIAction.ORDER_DETAILS2:
                Url = BasePath + UrlGetOrdersDetails2 + getCommonParams(urlParams) +
                        "&record_id=" + UrlCharset.encode(urlParams.get("record_id")) +
                        "&user_id=" + UrlCharset.encode(urlParams.get("user_id"));
                break;
            case APIAction.LOCATION_SUBMIT:
                Url = BasePath + UrlSubmitLocation + getCommonParams(urlParams);
                break;
            case APIAction.ONLINE_INFO:
                Url = BasePath + UrlOnlineInfo + getCommonParams(urlParams);
                break;
            default:
                break;
        }

        return Url;
    }

    public interface Listener {
        void onResponse(String response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    /**
     * Action codes select the URL in getUrl and tag the queued request; each must be distinct and
     * needs a case in getUrl to produce a URL.
     */
    public interface APIAction {
        int IP_LIST = 0;

        int CHECK_UPDATE = 1;

        int AUTH_SMS = 2;
        int AUTH_VOICE = 3;
        int AUTH_LOGIN = 4;
        int AUTH_LOGOUT = 5;

        int USER_INFO_CHECK_LAST_TIME = 6;
        int USER_INFO_GET = 7;
        int USER_INFO_SUBMIT = 8;

        int CONTACT_LIST = 9;
        int CONTACT_DETAIL = 10;

        int WAYBILL_DOING_LIST = 11;
        int WAYBILL_TODO_LIST = 12;
        int WAYBILL_DONE_LIST = 13;

        int SETTLEMENT_UNPAID_LIST = 14;
        int SETTLEMENT_UNPAID_DETAIL_LIST = 15;
        int SETTLEMENT_PAID_LIST = 16;
        int SETTLEMENT_PAID_DETAIL_LIST = 17;

        int ORDER_DETAILS = 18;
        int ORDER_DETAILS2 = 19;

        int LOCATION_SUBMIT = 20;
        int ONLINE_INFO = 21;
    }

    // 基础URL
	private static final String BaseDomainUrl = "http://api.logistics.example:8018";

    // IP 检测
	private static final String UrlCheckIpList = "/iplist/get_ip_list?";

    // 应用更新
    private static final String UrlCheckUpdate = "/Version/update?";

    // 用户模块，登录，包括获取验证码，登录，注销
    private static final String UrlLoginGetAuthCode = "/login/get_authcode?";// 获取短信验证码
    private static final String UrlLoginGetVoiceAuthCode = "/login/get_voicecode?";// 获取语音验证码
    private static final String UrlLogin = "/login/login?";// 登录
    private static final String UrlLogout = "/login/loginout?";// 注销登录
    private static final String UrlCheckUserInfo = "/user/check_userinfo?";// 检查用户信息更新时间
    private static final String UrlGetUserInfo = "/user/get_userinfo?";// 获取用户信息
    private static final String UrlPostUserInfo = "/user/submit_userinfo?";// 提交用户信息

    // 客户模块
    private static final String UrlGetContacts = "/contacts/get_contacts?";
    private static final String UrlGetContactsDetails = "/contacts/get_contact_detail?";

    // 运单模块，包括进行中，待装货，已完成
    private static final String UrlGetInProgressList = "/carrecord/get_in_progress_list?";// 进行中
    private static final String UrlGetLoadingList = "/carrecord/get_loading_list?";// 待装货
    private static final String UrlGetFinishedList = "/carrecord/get_finished_list?";// 已完成

    // 运费模块
    private static final String UrlGetCorpsUnpaid = "/Settlement/get_corps_unpaid?";// 运费未收列表，按公司，公司列表
    private static final String UrlGetAccountUnpaid = "/Settlement/get_yundan_unpaid?";// 运费未收列表，按公司，押运单列表
    private static final String UrlGetCorpsPaid = "/Settlement/get_corps_paid?";// 运费已收列表，按公司，公司列表
    private static final String UrlGetAccountPaid = "/Settlement/get_yundan_paid?";// 运费已收列表，按公司，押运单列表
    private static final String UrlGetOrdersDetails = "/Settlement/get_yundan_detail?";// 运单详情，押运单详情

    // 运单详情
    private static final String UrlGetOrdersDetails2 = "/carrecord/get_detail?";// 运单详情，运单 id

    // 提交登记自己的位置信息
    private static final String UrlSubmitLocation = "/eagleeyes/set_position?";

    // 提交登记个推，设备，客户等等信息
    private static final String UrlOnlineInfo = "/user/submit_info?";
}
