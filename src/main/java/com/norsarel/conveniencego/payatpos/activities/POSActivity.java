/*
 * Shows the user's loyalty and payment cards, either as swipeable tabs or as a single fragment,
 * depending on screen orientation. In orientation 2 it only rebuilds a fragment when a saved tab
 * position exists: payment for position 1, loyalty otherwise. In any other orientation it asks
 * both card managers for cards and shows a blocking error dialog when neither has any. Otherwise
 * it builds a TabPagerAdapter that keeps a TabHost and a ViewPager on the same index. The window
 * is forced to full brightness while resumed and the tab index is saved so a recreated activity
 * can reopen it.
 */
package com.norsarel.conveniencego.payatpos.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.analytics.TrackingTypes;
import com.norsarel.conveniencego.payatpos.fragment.LoyaltyFragment;
import com.norsarel.conveniencego.payatpos.fragment.PaymentFragment;
import com.norsarel.conveniencego.profile.cards.CardManager;
import com.norsarel.conveniencego.profile.cards.RewardCardManager;

import java.util.ArrayList;

/**
 * Activity to handle the presentation of loyalty and payment cards
 */
public class POSActivity extends BaseActivity {
    private TabHost tabHost;
    private ViewPager viewPager;
    private TabPagerAdapter tabAdapter;
    /**
     * Both managers are fetched only in onCreate's tabbed branch, the same branch that sets
     * tabHost, which is why onSaveInstanceState reads cardProfile only when tabHost is non-null.
     */
    RewardCardManager cardProfile;
    CardManager paymentProfile;

    private final String tag = PayAtPOSActivity.class.getSimpleName();
    /**
     * Starts at 0, may be restored from the bundle under tabPositionKey in onCreate, and is
     * written back in onSaveInstanceState.
     */
    private int currentTab = 0;

    private final String tabPositionKey = "currentTabPosition";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception thrown while building the screen is swallowed here and the activity simply
        // finishes.
        try{
            super.onCreate(savedInstanceState);

            // When the app is not initialized, no layout is set and nothing else runs; onStart
            // makes the same check before tracking.
            if (!app.isInitialized()) {
                return;
            }

            setContentView(R.layout.activity_payatpos);

            // Orientation 2 shows at most one fragment on a white background and none of the tab
            // machinery.
            if (getResources()
                    .getConfiguration().orientation == 2) {
                LinearLayout layout = (LinearLayout) findViewById(R.id.congo_background_layout);
                layout.setBackgroundColor(Color.WHITE);

                // A saved position of 1 picks PaymentFragment and any other value picks
                // LoyaltyFragment; onSaveInstanceState writes 1 whenever there are no reward
                // cards, so that case reopens on payment here.
                if (savedInstanceState != null && savedInstanceState.containsKey(tabPositionKey)) {
                    currentTab = savedInstanceState.getInt(tabPositionKey);
                    Fragment fragment;
                    if (currentTab == 1) {
                        fragment = new PaymentFragment();
                    } else {
                        fragment = new LoyaltyFragment();
                    }

                    // A fragment restored from saved state already sits in the layout.
                    if (getSupportFragmentManager().findFragmentById(R.id.congo_background_layout) == null) {
                        getSupportFragmentManager().beginTransaction().add(R.id.congo_background_layout, fragment).commit();
                    }

                    ImageView imageView;
                    // The header image is hidden only if this layout actually contains that view.
                    if ((imageView = (ImageView) findViewById(R.id.congo_header_layout)) != null){
                        imageView.setVisibility(View.GONE);
                    }
                }

            } else {
                this.tabHost = (TabHost) findViewById(android.R.id.tabhost);

                cardProfile = RewardCardManager.getInstance(this);

                paymentProfile = CardManager.getInstance(this);

                // With neither reward cards nor usable payment cards there is nothing to show, so
                // the dialog cannot be dismissed by back or an outside tap and its only button
                // closes the activity.
                if (!cardProfile.hasRewardCards(app) && !paymentProfile.hasUsableCards()) { //they have no cards setup.
                    AlertDialog.Builder builder = AppController.getInstance().getErrorMessages().
                            buildErrorDialog(ErrorCode.NO_CARDS_SETUP, this);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.congo_ok_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    finish();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // setup() must run before any tab is added, because this TabHost is looked up
                    // by id rather than provided by a TabActivity.
                    this.tabHost.setup();

                    this.viewPager = (ViewPager) findViewById(R.id.pager);
                    // The adapter registers itself as the pager's adapter and page listener and as
                    // the TabHost's tab listener, so each tab added next becomes a page at the
                    // same index.
                    tabAdapter = new TabPagerAdapter(this, this.tabHost, this.viewPager);

                    // Rewards is added before payments, so with both kinds tab 0 is rewards and
                    // tab 1 is payments; with only payment cards, payments is tab 0.
                    if (cardProfile.hasRewardCards(app)) {
                        tabAdapter.addTab(this.tabHost.newTabSpec(this.getString(R.string.congo_rewards_tab_name)).setIndicator(this.getString(R.string.congo_rewards_tab_name)), LoyaltyFragment.class, null);
                    }

                    if (paymentProfile.hasUsableCards()) {
                        tabAdapter.addTab(this.tabHost.newTabSpec(this.getString(R.string.congo_payments_tab_name)).setIndicator(this.getString(R.string.congo_payments_tab_name)), PaymentFragment.class, null);
                    }

                    // The saved index is applied only after the tabs exist, and the adapter's tab
                    // listener then moves the pager to the same index.
                    if(savedInstanceState != null && savedInstanceState.containsKey(tabPositionKey)){
                        currentTab = savedInstanceState.getInt(tabPositionKey);
                        this.tabHost.setCurrentTab(currentTab);
                    }

                    // On API level 10 and below the tabs are restyled by hand, and the listener
                    // set here replaces the adapter's, so it has to move the pager itself before
                    // restyling.
                    if (Build.VERSION.SDK_INT <= 10) {
                        styleTabs(tabHost);

                        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                            @Override
                            public void onTabChanged(String tabId) {
                                currentTab = tabHost.getCurrentTab();
                                viewPager.setCurrentItem(currentTab);
                                styleTabs(tabHost);
                            }
                        });
                    }
                }
            }
        }catch (Exception e)
        {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!app.isInitialized()) {
            return;
        }

        // Sent on every start, so each return to the foreground reports the screen view again; the
        // white background for orientation 2 is reapplied too.
        this.statsTracker.sendView(TrackingTypes.ScreenName.PAY_AT_POS);

        if (getResources().getConfiguration().orientation == 2) {
            LinearLayout layout = (LinearLayout)findViewById(R.id.congo_background_layout);
            layout.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Resets every tab to a transparent background with white title text, then paints only the
     * current tab's background, so calling it after each change leaves a single highlighted tab.
     */
    public void styleTabs(TabHost tabHost)
    {

        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
        {
            tabHost.getTabWidget().getChildAt(i).setBackgroundColor(getResources().getColor(android.R.color.transparent));
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
            tv.setTextColor(Color.WHITE);
        }

        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#80000000")); // selected tab

    }

    @Override
    protected void onResume() {
        super.onResume();

        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        // 1.0 overrides the user's brightness setting with full brightness for this window only,
        // and only while the activity is resumed.
        localLayoutParams.screenBrightness = 1.0F;
        getWindow().setAttributes(localLayoutParams);
    }

    @Override
    protected void onPause() {
        super.onPause();

        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        // -1 removes the override so the window follows the user's brightness preference again;
        // onDestroy repeats this.
        localLayoutParams.screenBrightness = -1.0F;
        getWindow().setAttributes(localLayoutParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        localLayoutParams.screenBrightness = -1.0F;
        getWindow().setAttributes(localLayoutParams);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // tabHost is null when onCreate took the orientation 2 branch or returned early; the
        // currentTab read in onCreate is then saved unchanged.
        if(tabHost != null){
            // Without reward cards only the payment tab exists, so 1 is saved to mean payment,
            // matching the mapping in onCreate's orientation 2 branch; otherwise the live tab
            // index is saved.
            if(!cardProfile.hasRewardCards(app)){
                currentTab = 1;
            } else {
                currentTab = tabHost.getCurrentTab();
            }
        }
        outState.putInt(tabPositionKey, currentTab);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean valueToReturn;
        // Back finishes the activity explicitly before the default key handling runs; every other
        // key gets only the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            valueToReturn = super.onKeyDown(keyCode, event);
        } else {
            valueToReturn = super.onKeyDown(keyCode, event);
        }

        return valueToReturn;
    }

    /**
     * Keeps a TabHost and a ViewPager in step: each tab added here is also one pager page at the
     * same position, and a change on either side moves the other to that index.
     */
    public static class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
        private final Context context;
        private final TabHost tabHost;
        private final ViewPager viewPager;
        /**
         * Index i here is both tab i and page i, because addTab appends to this list and to the
         * TabHost together.
         */
        private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

        public TabPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            this.context = activity;
            this.tabHost = tabHost;
            this.viewPager = pager;

            this.tabHost.setOnTabChangedListener(this);
            this.viewPager.setAdapter(this);
            this.viewPager.setOnPageChangeListener(this);
        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clazz, Bundle args) {
            // The TabHost only gets an empty placeholder because the pager shows the real
            // fragment; notifyDataSetChanged then lets the pager pick up the new page count.
            tabSpec.setContent(new BlankTabContentFactory(this.context));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clazz, args);
            this.tabs.add(info);

            this.tabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.tabs.size();
        }

        @Override
        public Fragment getItem(int index) {
            TabInfo info = this.tabs.get(index);
            // FragmentPagerAdapter calls this only when it holds no fragment for the position, so
            // each call builds a fresh instance of the tab's class with its stored arguments, null
            // for both tabs added in onCreate.
            return Fragment.instantiate(context, info.fragmentClass.getName(), info.args);
        }

        @Override
        public void onTabChanged(String tabId) {
            // When this was triggered by onPageSelected the pager is already on this index, so
            // setting it again ends the back-and-forth here.
            int index = this.tabHost.getCurrentTab();
            this.viewPager.setCurrentItem(index);
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {}

        @Override
        public void onPageSelected(int index) {
            TabWidget widget = this.tabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            // Descendant focus is blocked while the tab switches so a swipe does not move focus
            // onto the tab widget; the earlier setting is restored right after.
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            this.tabHost.setCurrentTab(index);
            widget.setDescendantFocusability(oldFocusability);
        }

        @Override
        public void onPageScrollStateChanged(int i) {}

        // supplies empty views as tab content; the pager shows the fragments
        static class BlankTabContentFactory implements TabHost.TabContentFactory {
            private final Context context;

            public BlankTabContentFactory(Context context) {
                this.context = context;
            }

            @Override
            public View createTabContent(String tabTag) {
                View view = new View(this.context);
                view.setMinimumWidth(0);
                view.setMinimumHeight(0);

                return view;
            }
        }

        /**
         * Holds what getItem needs to build a page's fragment, its class and arguments, alongside
         * the tab spec's tag.
         */
        static final class TabInfo {
            private final String tag;
            private final Class<?> fragmentClass;
            private final Bundle args;

            TabInfo(String tag, Class<?> fragmentClass, Bundle args) {
                this.tag = tag;
                this.fragmentClass = fragmentClass;
                this.args = args;
            }
        }
    }
}
