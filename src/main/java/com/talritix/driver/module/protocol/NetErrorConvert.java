/*
 * Maps a protocol error code string to a localized message from the app's string resources; any
 * code without a case of its own gets the default message.
 */
package com.talritix.driver.module.protocol;

import android.content.Context;

import com.talritix.driver.R;

public class NetErrorConvert {
	
	/**
	 * Matching is exact on the string, so "1" or " 100" get the default message. errorNo must not
	 * be null, because a switch on a null String throws NullPointerException.
	 */
	public static String converter(Context mContext, String errorNo) {
		// Preset to the default, so a code not listed below, for example "999", returns this text
		// unchanged.
		String errorMessage = mContext.getString(R.string.msg_protocol_code_default);
		// Each case replaces the preset with its own resource and breaks, so exactly one lookup
		// wins per call.
		switch (errorNo) {
		case "000":
			errorMessage = mContext.getString(R.string.msg_protocol_code_000);
			break;
		case "100":
			errorMessage = mContext.getString(R.string.msg_protocol_code_100);
			break;
		case "101":
			errorMessage = mContext.getString(R.string.msg_protocol_code_101);
			break;
		case "102":
			errorMessage = mContext.getString(R.string.msg_protocol_code_102);
			break;
		case "103":
			errorMessage = mContext.getString(R.string.msg_protocol_code_103);
			break;
		case "104":
			errorMessage = mContext.getString(R.string.msg_protocol_code_104);
			break;
		case "201":
			errorMessage = mContext.getString(R.string.msg_protocol_code_201);
			break;
		case "202":
			errorMessage = mContext.getString(R.string.msg_protocol_code_202);
			break;
		case "203":
			errorMessage = mContext.getString(R.string.msg_protocol_code_203);
			break;
		case "204":
			errorMessage = mContext.getString(R.string.msg_protocol_code_204);
			break;
		case "205":
			errorMessage = mContext.getString(R.string.msg_protocol_code_205);
			break;
		case "301":
			errorMessage = mContext.getString(R.string.msg_protocol_code_301);
			break;
		case "401":
			errorMessage = mContext.getString(R.string.msg_protocol_code_401);
			break;
		case "402":
			errorMessage = mContext.getString(R.string.msg_protocol_code_402);
			break;
		case "403":
			errorMessage = mContext.getString(R.string.msg_protocol_code_403);
			break;
		case "404":
			errorMessage = mContext.getString(R.string.msg_protocol_code_404);
			break;
		case "501":
			errorMessage = mContext.getString(R.string.msg_protocol_code_501);
			break;
		case "502":
			errorMessage = mContext.getString(R.string.msg_protocol_code_502);
			break;
		case "503":
			errorMessage = mContext.getString(R.string.msg_protocol_code_503);
			break;
		}
		return errorMessage;
	}
	
}
