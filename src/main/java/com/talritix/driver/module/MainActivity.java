/*
 * Shows the signed-in user's three-tab home screen or, when no login is stored, a launcher layout
 * that opens the login screen after a short delay. The waybill, contacts and user-page tabs are
 * fragments created the first time each is chosen. After that, chooseMenu hides and shows them in
 * one transaction and swaps the bottom-bar icons and text colours. The Volley queue created here
 * is shared through getRequestQueue and used once by the update check started from initView. Each
 * resume restarts the background core service if its process is gone, and quitting takes two back
 * presses within one second.
 */
package com.talritix.driver.module;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.talritix.driver.R;
import com.talritix.driver.config.AppInfoHelper;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.module.contacts.ContactsFragment;
import com.talritix.driver.module.userInfo.UserPageFragment;
import com.talritix.driver.module.waybill.WaybillFragment;
import com.talritix.driver.service.CoreService;
import com.talritix.driver.utility.LogoutUtils;
import com.talritix.driver.utility.ProcessTools;
import com.talritix.driver.utility.UpdateService;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends FragmentActivity {

    private final String TAG = "MainWindows";

    /**
     * Only WAYBILL, CONTACTS and USERINFO have a fragment and a bottom-bar button here; any other
     * value that reaches showFragment logs an error after every visible tab has already been
     * hidden.
     */
    private enum MenuIndex {WAYBILL, SETTLE, CONTACTS, USERINFO, UTILS}

    ;
    private MenuIndex CrtMenuIndex = MenuIndex.WAYBILL;
    private RuntimeInfo runtimeInfo;
    /**
     * Created only in the signed-in branch of onCreate, so it stays null on the launcher layout;
     * getRequestQueue and onDestroy both see that null.
     */
    private RequestQueue mQueue;
    /**
     * Time in epoch milliseconds of the last back press that showed the quit notice; 0 means no
     * back press has happened yet.
     */
    private long lastClickTime = 0;

    /**
     * Each tab fragment stays null until chooseMenu first adds it, or until onAttachFragment picks
     * up an instance the system restored.
     */
    private WaybillFragment waybillFragment;
    private ContactsFragment contactsFragment;
    private UserPageFragment userPageFragment;

    private ImageView bottomNavWaybillImage;
    private TextView bottomNavWaybillText;
    private ImageView bottomNavContactsImage;
    private TextView bottomNavContactsText;
    private ImageView bottomNavUserInfoImage;
    private TextView bottomNavUserInfoText;

    private final int EVENT_JUMP_TO_LOGIN_PAGE = 0;
    private final int EVENT_CHECK_UPDATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Push initialisation runs before the login check, so it happens in both branches.
        PushManager.getInstance().initialize(this.getApplicationContext());
        LogoutUtils.getInstance().addActivity(this);

        if (AppInfoHelper.hasUserLogin(this)) {
            // initView and the bottom-bar fields exist only with this layout, so chooseMenu is
            // reached only from this branch.
            setContentView(R.layout.main_activity);

            mQueue = Volley.newRequestQueue(this);
            initView();

            // Fragments restored by super.onCreate have already passed through onAttachFragment by
            // now, so on a recreated activity this shows the existing waybill fragment instead of
            // adding a second one.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chooseMenu(MenuIndex.WAYBILL);
                }
            }, 300);
        } else {
            Log.e(TAG, "un login");
            setContentView(R.layout.launcher_activity);

            // The delay goes through mHandler, which onDestroy clears, so the jump happens only if
            // the activity still exists after 888 ms.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(EVENT_JUMP_TO_LOGIN_PAGE);
                }
            }, 888);
        }
    }

    /**
     * Returns null when the user was not signed in at creation, because the queue is made only in
     * that branch.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    private void initView() {
        bottomNavWaybillImage = (ImageView) findViewById(R.id.bottom_menu_waybill_img);
        bottomNavWaybillText = (TextView) findViewById(R.id.bottom_menu_waybill_text);
        findViewById(R.id.bottom_menu_waybill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseMenu(MenuIndex.WAYBILL);
            }
        });

        bottomNavContactsImage = (ImageView) findViewById(R.id.bottom_menu_contacts_img);
        bottomNavContactsText = (TextView) findViewById(R.id.bottom_menu_contacts_text);
        findViewById(R.id.bottom_menu_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseMenu(MenuIndex.CONTACTS);
            }
        });

        bottomNavUserInfoImage = (ImageView) findViewById(R.id.bottom_menu_userinfo_img);
        bottomNavUserInfoText = (TextView) findViewById(R.id.bottom_menu_userinfo_text);
        findViewById(R.id.bottom_menu_userinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseMenu(MenuIndex.USERINFO);
            }
        });

        // UpdateService receives mQueue, so onCreate must create the queue before calling
        // initView.
        runtimeInfo = RuntimeInfo.getRuntimeInfo(this);
        UpdateService mUpdateService = new UpdateService(this, mQueue, runtimeInfo, true);
        mUpdateService.checkUpdate();
    }

    /**
     * Hiding and showing share one transaction, so only the chosen tab is visible after the
     * commit. For example, with contacts visible, choosing WAYBILL hides contacts, resets its icon
     * and colour, then shows or adds the waybill fragment. Re-choosing the visible tab hides and
     * shows it in the same transaction, and its button ends up selected.
     */
    private void chooseMenu(MenuIndex index) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        hideFragment(fragmentTransaction);

        CrtMenuIndex = index;
        showFragment(index, fragmentTransaction);
        // The first tab's delayed choice may come after the state was saved (the app left within
        // 300 ms): a recreated activity chooses it again in onCreate.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Only fragments that exist and are currently visible are touched, so a tab never created
     * keeps its default bottom-bar look.
     */
    private void hideFragment(FragmentTransaction fragmentTransaction) {
        if (waybillFragment != null && !waybillFragment.isHidden()) {
            bottomNavWaybillImage.setImageResource(R.drawable.order);
            bottomNavWaybillText.setTextColor(getResources().getColor(R.color.cmm_nav_menu_unselect));
            fragmentTransaction.hide(waybillFragment);
        }

        if (contactsFragment != null && !contactsFragment.isHidden()) {
            bottomNavContactsImage.setImageResource(R.drawable.custom);
            bottomNavContactsText.setTextColor(getResources().getColor(R.color.cmm_nav_menu_unselect));
            fragmentTransaction.hide(contactsFragment);
        }

        if (userPageFragment != null && !userPageFragment.isHidden()) {
            bottomNavUserInfoImage.setImageResource(R.drawable.self);
            bottomNavUserInfoText.setTextColor(getResources().getColor(R.color.cmm_nav_menu_unselect));

            fragmentTransaction.hide(userPageFragment);
        }
    }

    /**
     * A tab is added to main_page_content only the first time; afterwards the same instance is
     * shown again, keeping its state.
     */
    private void showFragment(MenuIndex index, FragmentTransaction fragmentTransaction) {
        if (index == MenuIndex.WAYBILL) {
            bottomNavWaybillImage.setImageResource(R.drawable.order_pre);
            bottomNavWaybillText.setTextColor(getResources().getColor(R.color.cmm_nav_menu_select));
            if (waybillFragment == null) {
                waybillFragment = new WaybillFragment();
                fragmentTransaction.add(R.id.main_page_content, waybillFragment);
            } else {
                fragmentTransaction.show(waybillFragment);
            }
        } else if (index == MenuIndex.CONTACTS) {
            bottomNavContactsImage.setImageResource(R.drawable.custom_pre);
            bottomNavContactsText.setTextColor(getResources().getColor(R.color.cmm_nav_menu_select));
            if (contactsFragment == null) {
                contactsFragment = new ContactsFragment();
                fragmentTransaction.add(R.id.main_page_content, contactsFragment);
            } else {
                fragmentTransaction.show(contactsFragment);
            }
        } else if (index == MenuIndex.USERINFO) {
            bottomNavUserInfoImage.setImageResource(R.drawable.self_pre);
            bottomNavUserInfoText.setTextColor(getResources().getColor(R.color.cmm_nav_menu_select));
            if (userPageFragment == null) {
                userPageFragment = new UserPageFragment();
                fragmentTransaction.add(R.id.main_page_content, userPageFragment);
            } else {
                fragmentTransaction.show(userPageFragment);
            }
        } else {
            Log.e(TAG, "unknown fragment " + index.toString());
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof WaybillFragment && waybillFragment == null) {
            waybillFragment = (WaybillFragment) fragment;
        } else if (fragment instanceof ContactsFragment && contactsFragment == null) {
            contactsFragment = (ContactsFragment) fragment;
        } else if (fragment instanceof UserPageFragment && userPageFragment == null) {
            userPageFragment = (UserPageFragment) fragment;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check is by process name, so the service is started only when its separate process
        // is not running; this runs on every resume, in either layout.
        if (!ProcessTools.isProcessRunning(this, "com.talritix.driver:CoreService")) {
            Intent i1 = new Intent(this, CoreService.class);
            startService(i1);
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A launcher delay still pending must not open the login screen after the user left.
        mHandler.removeCallbacksAndMessages(null);
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Worked example: a press at t=5000 shows the notice and stores 5000. A second press at 5600
     * (600 ms later) exits; a second press at 6200 (1200 ms later) shows the notice again and
     * stores 6200.
     */
    public void onBackPressed() {
        if (lastClickTime <= 0) {
            Toast.makeText(this, getString(R.string.msg_notice_app_quit), Toast.LENGTH_SHORT).show();
            lastClickTime = System.currentTimeMillis();
        } else {
            long CrtClickTime = System.currentTimeMillis();
            if (CrtClickTime - lastClickTime < 1000) {
                super.onBackPressed();
                this.finish();
            } else {
                Toast.makeText(this, getString(R.string.msg_notice_app_quit), Toast.LENGTH_SHORT).show();
                lastClickTime = CrtClickTime;
            }
        }
    }

    /**
     * The login data is cleared before the login screen opens. Only a non-manual exit adds a
     * "data" bundle with type "main"; a manual exit starts the login screen with no extras.
     */
    public void logout(boolean manualExit) {
        AppInfoHelper.logout(this);

        Intent it = new Intent(this, LoginActivity.class);
        if (!manualExit) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "main");
            it.putExtra("data", bundle);
        }
        startActivity(it);
        this.finish();
    }


    /**
     * Created as a field while the activity is built on the main thread, so its messages and
     * posted runnables run on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_JUMP_TO_LOGIN_PAGE:
                    Intent it = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(it);
                    // Finishing here keeps the launcher layout out of the back stack behind the
                    // login screen.
                    MainActivity.this.finish();
                    break;
                case EVENT_CHECK_UPDATE:
                    break;
            }
        }
    };
}
