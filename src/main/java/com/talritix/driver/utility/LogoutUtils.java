/*
 * Keeps one process-wide list of the activities handed to addActivity, so that exit can finish
 * every one of them at once and then forget them.
 */
package com.talritix.driver.utility;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开过的页面，注销时一并关闭
 */
public class LogoutUtils {

    private static LogoutUtils instance;
    private List<Activity> activityList = new ArrayList<Activity>();

    private LogoutUtils() {
    }

    /**
     * Synchronized so that two first calls on different threads cannot each create an instance.
     */
    public static synchronized LogoutUtils getInstance() {
        if (instance == null) {
            instance = new LogoutUtils();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * 关闭所有记录的页面
     */
    public void exit() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        // Cleared after finishing, so a later exit does not finish the same activities again.
        activityList.clear();
    }
}
