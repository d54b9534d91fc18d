/*
 * Builds a toast whose view is a padded TextView instead of the platform's default layout; type 0
 * gets the success background and every other value the error one.
 */
package com.talritix.driver.module.widget;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.talritix.driver.R;

/**
 * 自定义提示框
 * type 0 为成功提示，1 为错误提示，两者用不同的底色区分
 */
public class CustomToast extends Toast {

    public CustomToast(Context context) {
        super(context);
    }

    public static CustomToast MakeText(Context context, String text, int duration, int type) {
        CustomToast toast = new CustomToast(context);
        TextView view = new TextView(context);
        // 12 dp in pixels; at density 2.0 that is 24 px on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setText(text);
        view.setTextColor(context.getResources().getColor(R.color.toast_text));
        view.setBackgroundColor(context.getResources().getColor(type == 0 ? R.color.toast_success_bg : R.color.toast_error_bg));
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
