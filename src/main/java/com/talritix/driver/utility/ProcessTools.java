/*
 * Answers whether a given service class or process is currently running, using lists from
 * ActivityManager. Both methods scan the whole list and return true if any entry matches.
 */
package com.talritix.driver.utility;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessTools {

	/**
	 * 判断一个Service是否正在运行
	 * 
	 * @param mContext
	 * @param Service
	 * @return
	 */
	public static boolean isServiceRunning(Context mContext, String Service) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 1024 running services are returned, so matches beyond that count are not seen.
		List<ActivityManager.RunningServiceInfo> runningService = activityManager
				.getRunningServices(1024);
		for (int i = 0; i < runningService.size(); i++) {
			// The caller must pass the full class name, and it must be non-null because equals is
			// called on it.
			if (Service.equals(runningService.get(i).service.getClassName())) {
				isRunning = true;
			}
		}
		return isRunning;
	}
	
	/**
	 * 判断一个进程是否正在运行
	 * 
	 * @param context
	 * @param processName
	 * @return
	 */
	public static boolean isProcessRunning(Context context,String processName){
		   boolean isRunning = false;
		   ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		   List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
		   for(ActivityManager.RunningAppProcessInfo info:lists){
		      // A null processName never matches, because equals is called on the list entry.
		      if(info.processName.equals(processName)){
		        isRunning = true;
		      }
		    }
	         return isRunning;
    }
}
