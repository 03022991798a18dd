/*
 * Profile screen with swipeable tabs, where a TabHost supplies the tab strip and a ViewPager shows
 * one fragment per tab, linked by TabPagerAdapter. onCreate always adds the personal info tab,
 * then adds reward card and payment card tabs only when the company info lists those card types,
 * giving one to three tabs. Tab positions and page positions match because each addTab appends to
 * both in the same order. The selected tab's tag survives recreation, and on API level 10 and
 * below the tabs are restyled on every change.
 */
package com.norsarel.conveniencego.profile.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.profile.fragments.PaymentCardsFragment;
import com.norsarel.conveniencego.profile.fragments.PersonalInfoFragment;
import com.norsarel.conveniencego.profile.fragments.RewardCardsFragment;
import com.norsarel.conveniencego.analytics.TrackingTypes.ScreenName;

import java.util.ArrayList;

public class ProfileActivity extends BaseActivity {
	private final String tag = ProfileActivity.class.getSimpleName();
    private TabHost tabHost;
    private ViewPager viewPager;
    private TabPagerAdapter tabPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(app.isInitialized()) {
                setContentView(R.layout.activity_profile);
                tabHost = (TabHost) findViewById(android.R.id.tabhost);
                tabHost.setup();
                viewPager = (ViewPager) findViewById(R.id.pager);
                tabPagerAdapter = new TabPagerAdapter(this, tabHost, viewPager);
                // Tab tags are the localized tab names, so a saved "tab" value matches only while
                // those strings are unchanged.
                tabPagerAdapter.addTab(tabHost.newTabSpec(getString(R.string.congo_personal_tab_name)).setIndicator(getString(R.string.congo_personal_tab_name)), PersonalInfoFragment.class, null);
                
                
                // The reward tab is titled with the rewards name when payment types also exist and
                // with the generic name otherwise; either way it shows RewardCardsFragment.
                if (app.getCompanyInfo().getRewardCardTypes()!=null && !app.getCompanyInfo().getRewardCardTypes().isEmpty()){
                    if (app.getCompanyInfo().getPaymentCardTypes() != null && !app.getCompanyInfo().getPaymentCardTypes().isEmpty())
                          tabPagerAdapter.addTab(tabHost.newTabSpec(getString(R.string.congo_rewards_tab_name)).setIndicator(getString(R.string.congo_rewards_tab_name)), RewardCardsFragment.class, null);
                    else
                          tabPagerAdapter.addTab(tabHost.newTabSpec(getString(R.string.congo_generic_tab_name)).setIndicator(getString(R.string.congo_generic_tab_name)), RewardCardsFragment.class, null);
                }

                if(app.getCompanyInfo().getPaymentCardTypes() != null && !app.getCompanyInfo().getPaymentCardTypes().isEmpty()) {
                    tabPagerAdapter.addTab(tabHost.newTabSpec(getString(R.string.congo_payments_tab_name)).setIndicator(getString(R.string.congo_payments_tab_name)), PaymentCardsFragment.class, null);
                }
                // Runs after all tabs are added, since the tag is looked up among tabs already in
                // the host.
                if (savedInstanceState != null) {
                    tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
                }
                if (Build.VERSION.SDK_INT <= 10) {
                    // style the tabs manually on Android 2.3 and older
                    styleTabs(tabHost);
                    // TabHost keeps a single listener, so this replaces the one set by
                    // TabPagerAdapter's constructor and therefore repeats its page sync before
                    // restyling.
                    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                        @Override
                        public void onTabChanged(String tabId) {
                            int pos = tabHost.getCurrentTab();
                            viewPager.setCurrentItem(pos);
                            styleTabs(tabHost);
                        }
                    });
                }
            }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every start, including when returning from another screen, not just on creation.
        if(app.isInitialized()) statsTracker.sendView(ScreenName.PROFILE);
    }

    public void styleTabs(TabHost tabHost)
    {
        // Every tab is first reset to transparent with white title text, then only the current tab
        // gets the highlight background, so calling this after each change leaves exactly one tab
        // marked.
        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
        {
            tabHost.getTabWidget().getChildAt(i).setBackgroundColor(getResources().getColor(android.R.color.transparent)); // unselected
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
            tv.setTextColor(Color.WHITE);
        }

        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#80000000")); // selected
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the tag of the tab being shown so onCreate can reselect it.
        outState.putString("tab", tabHost.getCurrentTabTag()); //save the tab selected
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Connects a ViewPager with a TabHost. Each tab gets an empty dummy view
     * as its content, and the adapter keeps the selected tab and the current
     * page of the ViewPager in sync.
     */
    public static class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
        private final Context mContext;
        private final TabHost mTabHost;
        private final ViewPager mViewPager;
        /**
         * Fragment class and arguments per tab, in the same order as the TabHost's tabs; getCount
         * and getItem read it by position.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        static final class TabInfo {
            private final String tag;
            private final Class<?> clazz;
            private final Bundle args;

            TabInfo(String tag, Class<?> clazz, Bundle args) {
                this.tag = tag;
                this.clazz = clazz;
                this.args = args;
            }
        }

        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            /**
             * TabHost needs content for each tab, but the fragments live in the ViewPager, so each
             * tab gets an empty view with zero minimum size.
             */
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        public TabPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;

            // The adapter listens to both sides: tab changes move the pager, and page changes move
            // the tab selection.
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);

        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clz, Bundle args) {
            // Each call appends to mTabs and to the TabHost together, so index i names the same
            // tab in both; notifyDataSetChanged makes the ViewPager pick up the new count.
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();
            TabInfo info = new TabInfo(tag, clz, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // Builds a new fragment from the stored class name and arguments; FragmentPagerAdapter
            // calls this only when its fragment manager holds no fragment for that position yet.
            return Fragment.instantiate(mContext, info.clazz.getName(), info.args);
        }

        @Override
        public void onTabChanged(String tabId) {
            // The tab index is used as the page index, e.g. selecting the third tab shows page 2.
            int pos = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(pos);

        }


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Unfortunately when TabHost changes the current tab, it kindly
            // also takes care of putting focus on it when not in touch mode.
            // This hack tries to prevent this from pulling focus out of our
            // ViewPager.
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            // Restores the earlier setting right after the switch, so tabs only lose focusability
            // during this one call.
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public void addNewCard(View v) {
        // Starts RewardCardFormActivity with no extras.
        Intent f = new Intent(this, RewardCardFormActivity.class);
        startActivity(f);
    }

}
