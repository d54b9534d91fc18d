/*
 * Shows the about screen with the current-version label followed by the app's version name, and
 * the back button on screen acts like the system back key. The activity registers with LogoutUtils
 * as it is created.
 */
package com.talritix.driver.module.userInfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talritix.driver.R;
import com.talritix.driver.config.AppInfoHelper;
import com.talritix.driver.utility.LogoutUtils;

/**
 * 关于：应用名称与版本
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogoutUtils.getInstance().addActivity(this);
        setContentView(R.layout.about_activity);

        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.msg_notice_version_current)
                + AppInfoHelper.getAppVersionName(this));

        findViewById(R.id.about_go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
