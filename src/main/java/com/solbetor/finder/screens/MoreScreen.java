/*
 * Builds the "More" menu as a list of rows from the configured item ids. It adds a messages row
 * with a count first and expands id 9 into one row per web view. prepareData takes the navigator,
 * the flow manager (as SessionState) and the config, and buildContent creates the root layout and
 * a MoreAdapter over the shared items list. onResume rebuilds the rows and requests a message
 * count; a count result is published through sessionState, and a MessageCountHolder event rebuilds
 * the rows again. Row callbacks either go to the action handler, open a web view, or start a
 * configuration task whose result closes the screen with reload flags set.
 */
package com.solbetor.finder.screens;

import StyledViewObjects.StyledLinearLayout;
import StyledViewObjects.StyledListView;
import StyledViewObjects.StyledViewStyler;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.SessionState;
import com.solbetor.finder.entities.queries.requests.WebViewRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.InitPayload;
import com.solbetor.finder.entities.queries.responses.payloads.MessagesCountPayload;
import com.solbetor.finder.entities.queries.responses.wrappers.MessagesCountResponse;
import com.solbetor.finder.entities.unsorted.WebViewDescription;
import com.solbetor.finder.listeners.MoreRowListener;
import com.solbetor.finder.model.items.MoreItem;
import com.solbetor.finder.model.items.MoreItemIds;
import com.solbetor.finder.map.WebViewConfig;
import com.solbetor.finder.models.map.events.MessageCountHolder;
import com.solbetor.finder.queries.configurations.ConfigurationsTask;
import com.solbetor.finder.messages.MessagesCountCall;
import com.solbetor.finder.ui.lists.adapters.MoreAdapter;
import com.solbetor.finder.ui.rows.MoreRow;
import com.solbetor.finder.util.CollectionUtils;
import com.solbetor.finder.util.ViewFactory;

import java.util.ArrayList;
import java.util.List;

public class MoreScreen extends StandardActivity implements MoreRowListener {
    private MoreAdapter adapter;
    private AppSettings config;
    private SessionState sessionState;
    /**
     * Holds the config's id list after filterItems has removed unsupported ids in place;
     * rebuildItems reuses it.
     */
    private List<Integer> itemIds;
    private ActivityNavigator navigator;
    private StyledLinearLayout rootLayout;
    private StyledListView recyclerList;
    /**
     * One list instance for the lifetime of the screen: buildItems clears and refills it and
     * returns it, so the adapter built on it sees every rebuild after notifyDataSetChanged.
     */
    private List<MoreItem> items = new ArrayList<>();

    @Override
    public String getStyleId() {
        return "MoreScreen";
    }

    @Override
    public int getLoadingStyle() {
        return 11;
    }

    @Override
    protected String getScreenTitle() {
        return "More";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing until an adapter exists, e.g. when no ids are configured and the list was
        // never created.
        rebuildItems();
        requestMessageCount();
    }

    @Override
    protected void buildContent(Bundle savedInstanceState) {
        createRootLayout();
        buildList();
    }

    @Override
    protected void prepareData(Bundle savedInstanceState) {
        navigator = new ActivityNavigator(this);
        sessionState = getGbApplication().getFlowManager();
        config = getGbApplication().getConfig();
    }

    private void createRootLayout() {
        rootLayout = ViewFactory
                .createLayout(false, "more_super",
                        brandId, scrollView,
                        new LinearLayout.LayoutParams(
                                -1, -1, 0), activity);
        rootLayout.setWillNotDraw(false);
    }

    private void buildList() {
        addItemList();
    }

    private void addItemList() {
        itemIds = config.getMoreItemIds();
        items = buildItems(itemIds);
        // Without configured ids no list view is added, so rootLayout stays empty.
        if (!CollectionUtils.isEmpty(itemIds)) {
            recyclerList = new StyledListView(activity);
            adapter = new MoreAdapter(items, this, activity);
            recyclerList.setAdapter(adapter);
            // The refresh footer is added when either the config or ViewFactory allows it.
            if (config.isRefreshRowEnabled() || ViewFactory.isRefreshAllowed())
                recyclerList.addFooterView(createRefreshRow());
            rootLayout.addView(recyclerList, new LinearLayout.LayoutParams(-1, -1, 1));
        }
    }

    private View createRefreshRow() {
        MoreRow refreshItem = new MoreRow(brandId, this, activity);
        refreshItem.setAction(3, -2000);
        refreshItem.setStyleId("MoreScreen.RefreshRow");
        StyledViewStyler.applyStyleForIndex(refreshItem, brandId);
        return refreshItem;
    }

    private List<MoreItem> buildItems(List<Integer> itemIds) {
        clearItems();
        // The messages row always comes first when id 17 is configured; the loop below skips 17 so
        // it does not appear twice.
        if (isMessagingEnabled())
            items.add(new MoreItem(17, getMessagesRowLabel()));
        filterItems(itemIds);
        if (CollectionUtils.isNotEmpty(itemIds))
            for (Integer id : itemIds) {
                String label = getLabelKey(id);
                // Each label key goes through getFormattedString with a single null argument.
                label = ViewFactory.getFormattedString(label, new Object[]{null});
                // 17 is added above; 9 expands into one row per web view
                if (id != 17)
                    if (id == 9)
                        addWebViewItems(id, label);
                    else
                        items.add(new MoreItem(id, label));
            }
        return items;
    }

    private void addWebViewItems(int id, String label) {
        // Web view rows are added only when an init response exists and lists web views, and only
        // for descriptions whose display location is 1.
        if ((sessionState.initResponse != null)
                && (((InitPayload) sessionState.initResponse.getPayload())
                .getWebViews() != null))
            for (WebViewDescription description : ((InitPayload) sessionState.initResponse
                    .getPayload())
                    .getWebViews())
                if (description.getDisplayLocation() == 1) {
                    MoreItem item = new MoreItem(id, label);
                    item.setWebViewDescription(description);
                    items.add(item);
                }
    }

    @Override
    public void onSuccess(int requestCode, BaseResponse<? extends BasePayload> response) {
        // One request code closes the screen for a reload, the other carries a
        // MessagesCountResponse; any other code goes to super.
        switch (requestCode) {
            case 10123:
                closeForReload();
                break;
            case 8797881:
                MessagesCountResponse countResponse = (MessagesCountResponse) response;
                updateMessageCount(countResponse.getPayload());
                break;
            default:
                super.onSuccess(requestCode, response);
                break;
        }
    }

    @Override
    public void onEvent(MessageCountHolder eventHolder) {
        super.onEvent(eventHolder);
        rebuildItems();
    }

    @Override
    public void onRowAction(int action) {
        actionHandler.handleAction(action, null);
    }

    @Override
    public void onWebViewAction(WebViewDescription description) {
        launchWebView(description);
    }

    @Override
    public void onDoneAction() {
        showDefaultDialog();
        new ConfigurationsTask(this, this).start();
    }

    private void requestMessageCount() {
        new MessagesCountCall(this, this).start();
    }

    private void updateMessageCount(MessagesCountPayload payload) {
        // A null payload leaves the published count as it was.
        if (payload != null)
            sessionState.publish(payload.getMessageCount(), this);
    }

    private void rebuildItems() {
        // The rebuild and notify are posted to the screen handler, so the list is refilled and the
        // adapter told together in a single posted task.
        if (adapter != null)
            getHandler().post(new Thread() {

                @Override
                public void run() {
                    buildItems(itemIds);
                    adapter.notifyDataSetChanged();
                }
            });
    }

    private String getMessagesRowLabel() {
        String countLabel = sessionState.getMessageCountLabel();
        // With no count label the plain messages label is used; otherwise a label "Messages" with
        // count "3" becomes "Messages (3)".
        return countLabel == "" ? config.getMessagesLabel() : config
                .getMessagesLabel() + " (" + countLabel + ")";
    }

    private void launchWebView(WebViewDescription description) {
        // A WebViewRequest is built only for HTTP method 1; for any other method the config
        // carries a null request.
        WebViewRequest request = (description.getHttpMethod() == 1) ? new
                WebViewRequest(this) : null;
        WebViewConfig config = new WebViewConfig.Builder(description)
                .withRequest(request).build();
        navigator.openWebView(config);
    }

    private void closeForReload() {
        dismissDialog();
        // Both flags are set before finish, so they are in place when the screen closes.
        getGbApplication().getFlowManager().exiting = true;
        getGbApplication().getFlowManager().reloadRequested = true;
        finish();
    }

    private void clearItems() {
        if (!items.isEmpty())
            items.clear();
    }

    /**
     * Reads the config's id list directly, so the answer does not depend on filterItems.
     */
    private boolean isMessagingEnabled() {
        boolean messagingEnabled = false;
        List<Integer> itemIds = config.getMoreItemIds();
        for (Integer id : itemIds) {
            if (id == 17)
                messagingEnabled = true;
        }
        return messagingEnabled;
    }

    /**
     * Maps a row id to a style label key; ids not listed, including 9, get an empty key.
     */
    private String getLabelKey(int row) {
        String navStyle;
        switch (row) {
            case 1:
                navStyle = "More.Label.NearMe";
                break;
            case 5:
                navStyle = "More.Label.Deals";
                break;
            case 13:
                navStyle = "More.Label.Routing";
                break;
            case 4:
                navStyle = "More.Label.Games";
                break;
            case 3:
                navStyle = "More.Label.Favorites";
                break;
            case 6:
                navStyle = "More.Label.Rewards";
                break;
            case 2:
                navStyle = "More.Label.Feedback";
                break;
            case 16:
                navStyle = "More.Label.RoadsideAssistance";
                break;
            case 19:
                navStyle = "More.Label.BarcodeScanner";
                break;
            case 20:
                navStyle = "More.Label.RateThisApp";
                break;
            case 21:
                navStyle = "More.Label.ShareApp";
                break;
            case 8:
                navStyle = "More.Label.Checkin";
                break;
            default:
                navStyle = "";
        }
        return navStyle;
    }

    // Drops ids that are not in the supported list.
    private void filterItems(List<Integer> itemIds) {
        if (!CollectionUtils.isEmpty(itemIds)) {
            List<Integer> newItems = MoreItemIds.getSupportedIds();
            // Removes from the passed list in place and steps i back after each removal so the
            // shifted element is checked: for [1, 99, 5] with 99 unsupported, 99 is removed at i =
            // 1, i drops to 0, and the next pass checks 5.
            for (int i = 0; i < itemIds.size(); i++)
                if (!newItems.contains(itemIds.get(i))) {
                    itemIds.remove(i);
                    i--;
                }
        }
    }
}
