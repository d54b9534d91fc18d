package com.talritix.driver.module.settlements;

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

public class SettleFragment extends Fragment {

    private View rootView;
    private ViewPager vp;
    private RequestQueue mQueue;
    private String Tag = "SettleInfo";
    private RuntimeInfo runtimeInfo;
    /**
     * Index of the highlighted tab, 0 or 1. chooseIndicator reads it to repaint the previous tab
     * before overwriting it, so the first call resets tab 0 and then highlights tab 0 again.
     */
    private int settleRecord = 0;
    /**
     * The slot index doubles as the ViewPager page position and as the settleType index used by
     * updateMessageTotal. Any index outside 0 to 1 throws.
     */
    private IndicatorBox [] indicatorBoxes = new IndicatorBox[2];

    /**
     * Groups one tab's parts: the title text, the count badge, the underline bar, the clickable
     * background and the page shown for that tab.
     */
    private class IndicatorBox{
        TextView indicatorTitle;
        TextView indicatorNoIcon;
        View indicatorView;
        LinearLayout indicatorBackground;
        SettleContentView contentView;
        public IndicatorBox(TextView indicatorTitle, TextView indicatorNoIcon, View indicatorView,
                            LinearLayout indicatorBackground, SettleContentView contentView){
            this.indicatorTitle = indicatorTitle;
            this.indicatorNoIcon = indicatorNoIcon;
            this.indicatorView = indicatorView;
            this.indicatorBackground = indicatorBackground;
            this.contentView = contentView;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settlement_fragment, container, false);
        // Casting the host to MainActivity means this fragment only works when attached to a
        // MainActivity; any other host throws ClassCastException here.
        mQueue = ((MainActivity)getActivity()).getRequestQueue();
        runtimeInfo = RuntimeInfo.getRuntimeInfo(rootView.getContext());
        // initView must run before chooseIndicator, because chooseIndicator dereferences
        // indicatorBoxes and each box's content view.
        initView();
        chooseIndicator(0);
        vp.setCurrentItem(0);
        return rootView;
    }

    private void initView(){
        indicatorBoxes[0] = new IndicatorBox(
                (TextView)rootView.findViewById(R.id.settle_indicator_wait_text),
                (TextView)rootView.findViewById(R.id.settle_indicator_wait_text_icon),
                rootView.findViewById(R.id.settle_indicator_wait_view),
                (LinearLayout)rootView.findViewById(R.id.settle_indicator_wait),
                new SettleContentView(rootView.getContext(), SettleContentView.SETTLE_STATE.TODO, mQueue, runtimeInfo, new SettleContentView.Notify() {
                    @Override
                    public void UpdateMessageTotal(int settleType, int total) {
                        // The settleType from the content view is passed on unchanged and used as
                        // an array index in updateMessageTotal.
                        updateMessageTotal(settleType, total);
                    }

                    @Override
                    public void needToLogout() {
                        ((MainActivity)getActivity()).logout(false);
                    }
                })
        );

        // The header click repaints the tabs directly. When the pager moves to a different page,
        // onPageSelected then calls chooseIndicator again with the same index.
        indicatorBoxes[0].indicatorBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseIndicator(0);
                vp.setCurrentItem(0);
            }
        });


        indicatorBoxes[1] = new IndicatorBox(
                (TextView)rootView.findViewById(R.id.settle_indicator_done_text),
                (TextView)rootView.findViewById(R.id.settle_indicator_done_text_icon),
                rootView.findViewById(R.id.settle_indicator_done_view),
                (LinearLayout)rootView.findViewById(R.id.settle_indicator_done),
                new SettleContentView(rootView.getContext(), SettleContentView.SETTLE_STATE.DONE, mQueue, runtimeInfo, new SettleContentView.Notify() {
                    @Override
                    public void UpdateMessageTotal(int settleType, int total) {
                        updateMessageTotal(settleType, total);
                    }

                    @Override
                    public void needToLogout() {
                        ((MainActivity)getActivity()).logout(false);
                    }
                })
        );

        indicatorBoxes[1].indicatorBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseIndicator(1);
                vp.setCurrentItem(1);
            }
        });

        vp = (ViewPager) rootView.findViewById(R.id.settle_pagers);

        ArrayList<View> viewArrayList = new ArrayList<>();
        viewArrayList.add(indicatorBoxes[0].contentView);
        viewArrayList.add(indicatorBoxes[1].contentView);

        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(rootView.getContext(), viewArrayList);
        vp.setAdapter(pagerAdapter);
        // Only page selection matters here. For example, swiping from page 0 to page 1 calls
        // chooseIndicator(1).
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                chooseIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * For example, going from tab 0 to chooseIndicator(1): tab 0's title turns black and its bar
     * turns empty, settleRecord becomes 1, tab 1's title and bar turn dark red, and then the DONE
     * page runs checkData. Choosing the already selected tab resets it and repaints it red, which
     * still triggers checkData.
     */
    private void chooseIndicator(int state){
        indicatorBoxes[settleRecord].indicatorTitle.setTextColor(getResources().getColor(R.color.cmm_shades_black));
        indicatorBoxes[settleRecord].indicatorView.setBackgroundColor(getResources().getColor(R.color.cmm_shades_empty));
        settleRecord = state;
        indicatorBoxes[settleRecord].indicatorTitle.setTextColor(getResources().getColor(R.color.cmm_shades_red_dark));
        indicatorBoxes[settleRecord].indicatorView.setBackgroundColor(getResources().getColor(R.color.cmm_shades_red_dark));
        indicatorBoxes[settleRecord].contentView.checkData();
    }

    /**
     * The parameter settleRecord shadows the field. It is the tab reporting the total, not the
     * current selection. For example, a total of 5 shows the badge with "5", while a total of 0 or
     * below stores "0" and hides the badge.
     */
    public void updateMessageTotal(int settleRecord, int total){
        if(total > 0){
            indicatorBoxes[settleRecord].indicatorNoIcon.setText(String.valueOf(total));
            indicatorBoxes[settleRecord].indicatorNoIcon.setVisibility(View.VISIBLE);
        } else {
            indicatorBoxes[settleRecord].indicatorNoIcon.setText(String.valueOf(0));
            indicatorBoxes[settleRecord].indicatorNoIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics page timing is paired by name: it starts on resume and ends on pause under
        // the same "SettlementPage" key.
        MobclickAgent.onPageStart("SettlementPage");
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("SettlementPage");
        super.onPause();
    }
}
