package com.talritix.driver.module.waybill;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.talritix.driver.R;
import com.talritix.driver.config.RuntimeInfo;
import com.talritix.driver.module.MainActivity;
import com.talritix.driver.module.widget.ViewPagerAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 运单
 */
public class WaybillFragment extends Fragment {

    private String TAG = "Waybill";

    private View rootView;
    private ViewPager vp;
    /**
     * Index of the highlighted tab. It starts at 0, matching the first page shown.
     */
    private int waybillRecord = 0;

    private RequestQueue mQueue;
    private RuntimeInfo runtimeInfo;
    private IndicatorBox[] indicatorBoxes = new IndicatorBox[3];

    /**
     * Groups one tab's title, count badge, underline, clickable area and page view.
     */
    private class IndicatorBox {
        public TextView indicatorTitle;
        public TextView indicatorNoIcon;
        public View indicatorView;
        public LinearLayout indicatorBackground;
        public WaybillContentView contentView;

        public IndicatorBox(TextView indicatorTitle, TextView indicatorNoIcon, View indicatorView, LinearLayout indicatorBackground, WaybillContentView contentView) {
            this.indicatorTitle = indicatorTitle;
            this.indicatorNoIcon = indicatorNoIcon;
            this.indicatorView = indicatorView;
            this.indicatorBackground = indicatorBackground;
            this.contentView = contentView;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.waybill_fragment, container, false);
        // Set before initView, because the content views receive the queue in their constructors,
        // so all three share it.
        mQueue = ((MainActivity) getActivity()).getRequestQueue();
        runtimeInfo = RuntimeInfo.getRuntimeInfo(rootView.getContext());

        initView();

        // Runs after initView, since chooseIndicator reads the boxes and calls checkData on the
        // first tab's view.
        chooseIndicator(0);

        vp.setCurrentItem(0);

        return rootView;
    }

    /**
     * Creates each tab's box and page view, wires the tab clicks, then builds the pager. The click
     * listeners read vp only when tapped, after it is set at the end here.
     */
    private void initView() {
        // 运单中
        indicatorBoxes[WaybillContentView.WAYBILL_STATE.DOING] = new IndicatorBox(
                (TextView) rootView.findViewById(R.id.waybill_indicator_ing_text),
                (TextView) rootView.findViewById(R.id.waybill_indicator_ing_text_icon),
                rootView.findViewById(R.id.waybill_indicator_ing_view),
                (LinearLayout) rootView.findViewById(R.id.waybill_indicator_ing),
                new WaybillContentView(rootView.getContext(), WaybillContentView.WAYBILL_STATE.DOING, mQueue, runtimeInfo, new WaybillContentView.Notify() {
                    @Override
                    public void UpdateMessageTotal(int waybillState, int totalMsg) {
                        // The view passes its own state, which selects the badge to update.
                        updateMessageTotal(waybillState, totalMsg);
                    }

                    @Override
                    public void needToLogout() {
                        ((MainActivity) getActivity()).logout(false);
                    }
                })
        );
        indicatorBoxes[WaybillContentView.WAYBILL_STATE.DOING].indicatorBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab index equals the page position.
                chooseIndicator(0);
                vp.setCurrentItem(0);
            }
        });

        // 等待运输
        indicatorBoxes[WaybillContentView.WAYBILL_STATE.TODO] = new IndicatorBox(
                (TextView) rootView.findViewById(R.id.waybill_indicator_wait_text),
                (TextView) rootView.findViewById(R.id.waybill_indicator_wait_text_icon),
                rootView.findViewById(R.id.waybill_indicator_wait_view),
                (LinearLayout) rootView.findViewById(R.id.waybill_indicator_wait),
                new WaybillContentView(rootView.getContext(), WaybillContentView.WAYBILL_STATE.TODO, mQueue, runtimeInfo, new WaybillContentView.Notify() {
                    @Override
                    public void UpdateMessageTotal(int waybillState, int totalMsg) {
                        updateMessageTotal(waybillState, totalMsg);
                    }

                    @Override
                    public void needToLogout() {
                        ((MainActivity) getActivity()).logout(false);
                    }
                }));
        indicatorBoxes[WaybillContentView.WAYBILL_STATE.TODO].indicatorBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseIndicator(1);
                vp.setCurrentItem(1);
            }
        });

        // 已经结束
        indicatorBoxes[WaybillContentView.WAYBILL_STATE.DONE] = new IndicatorBox(
                (TextView) rootView.findViewById(R.id.waybill_indicator_done_text),
                (TextView) rootView.findViewById(R.id.waybill_indicator_done_text_icon),
                rootView.findViewById(R.id.waybill_indicator_done_view),
                (LinearLayout) rootView.findViewById(R.id.waybill_indicator_done),
                new WaybillContentView(rootView.getContext(), WaybillContentView.WAYBILL_STATE.DONE, mQueue, runtimeInfo, new WaybillContentView.Notify() {
                    @Override
                    public void UpdateMessageTotal(int waybillState, int totalMsg) {
                        updateMessageTotal(waybillState, totalMsg);
                    }

                    @Override
                    public void needToLogout() {
                        ((MainActivity) getActivity()).logout(false);
                    }
                }));
        indicatorBoxes[WaybillContentView.WAYBILL_STATE.DONE].indicatorBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseIndicator(2);
                vp.setCurrentItem(2);
            }
        });

        vp = (ViewPager) rootView.findViewById(R.id.waybill_pagers);
        ArrayList<View> viewArrayList = new ArrayList<>();
        viewArrayList.add(indicatorBoxes[WaybillContentView.WAYBILL_STATE.DOING].contentView);
        viewArrayList.add(indicatorBoxes[WaybillContentView.WAYBILL_STATE.TODO].contentView);
        viewArrayList.add(indicatorBoxes[WaybillContentView.WAYBILL_STATE.DONE].contentView);
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(rootView.getContext(), viewArrayList);
        vp.setAdapter(pagerAdapter);
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping reuses the same highlight and auto-load logic as tapping.
                chooseIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Un-highlights the previous tab, highlights the new one and calls checkData on its view, so
     * an empty list loads when it is shown and a tab that already has rows is left alone. Choosing
     * the current tab resets and then re-highlights the same tab.
     */
    private void chooseIndicator(int state) {
        indicatorBoxes[waybillRecord].indicatorTitle.setTextColor(getResources().getColor(R.color.cmm_shades_black));
        indicatorBoxes[waybillRecord].indicatorView.setBackgroundColor(getResources().getColor(R.color.cmm_shades_empty));

        waybillRecord = state;

        indicatorBoxes[waybillRecord].indicatorTitle.setTextColor(getResources().getColor(R.color.cmm_shades_red_dark));
        indicatorBoxes[waybillRecord].indicatorView.setBackgroundColor(getResources().getColor(R.color.cmm_shades_red_dark));
        indicatorBoxes[waybillRecord].contentView.checkData();
    }

    /**
     * Example: a total of 5 shows "5" on a visible badge. A total of 0, which is also sent when
     * the server gives no total, resets the text to 0 and hides the badge.
     */
    public void updateMessageTotal(int waybillState, int totalMsg) {
        if (totalMsg > 0) {
            indicatorBoxes[waybillState].indicatorNoIcon.setText(String.valueOf(totalMsg));
            indicatorBoxes[waybillState].indicatorNoIcon.setVisibility(View.VISIBLE);
        } else {
            indicatorBoxes[waybillState].indicatorNoIcon.setText(String.valueOf(0));
            indicatorBoxes[waybillState].indicatorNoIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the analytics page session; onPause closes it under the same name before calling
        // the superclass.
        MobclickAgent.onPageStart("WaybillPage");
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("WaybillPage");
        super.onPause();
    }
}
