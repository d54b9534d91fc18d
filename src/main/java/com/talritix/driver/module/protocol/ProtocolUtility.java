/*
 * Static checks on the reply envelope and on the shape of its data part, plus a test of whether an
 * error code must end the session.
 */
package com.talritix.driver.module.protocol;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolUtility {

	/**
	 * Returns the parsed object only when it has all three of the error, data and status keys. A
	 * missing key or unparsable text gives null.
	 */
	public static JSONObject extractData(String response) {
		JSONObject jo = null;
		try {
			jo = new JSONObject(response);
			if (!jo.has("error")) {
				return null;
			} else if (!jo.has("data")) {
				return null;
			} else if (!jo.has("status")) {
				return null;
			}
		} catch (JSONException e) {
			jo = null;
			Log.e("ERROR", e.toString());
		}
		return jo;
	}

	/**
	 * False when data is empty, when its result array is empty, or when any lookup throws, such as
	 * a missing key or a result that is not an array.
	 */
	public static boolean hasAnyData(JSONObject jo) {
		try {
			if (jo.getJSONObject("data").length() == 0) {
				return false;
			} else if (jo.getJSONObject("data").getJSONArray("result").length() == 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same test as hasAnyData, but result must be an object rather than an array.
	 */
	public static boolean hasAnyDicData(JSONObject jo) {
		try {
			if (jo.getJSONObject("data").length() == 0) {
				return false;
			} else if (jo.getJSONObject("data").getJSONObject("result").length() == 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * True only for "401" and "402"; errorCode must not be null.
	 */
	public static boolean needLogout(String errorCode) {
		if (errorCode.equals("401") || errorCode.equals("402")) {
			return true;
		} else {
			return false;
		}
	}

}
