/*
 * Lists the user's messages, lets several be selected for deletion, and opens a tapped message.
 * When a bundle exists, the messages are taken from the intent extras; otherwise onResume requests
 * them, and onSuccess dispatches on the request id to fill the list or to finish a delete. The
 * views are nested as screen layout, container, pull-to-refresh, then list view, and showMessages
 * builds a new adapter each time it runs. Selection runs in a contextual action mode that turns
 * pull-to-refresh off for its lifetime; a pull, or a count event from another sender, clears the
 * list and loads it again.
 */
package com.solbetor.finder.screens.messages;

import StyledViewObjects.StyledListView;
import StyledViewObjects.StyledViewStyler;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.MickeyMart.finder.R;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.GcmNotificationIntentService;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.listeners.MessageListListener;
import com.solbetor.finder.entities.messages.Message;
import com.solbetor.finder.entities.queries.requests.MessagesIdsRequest;
import com.solbetor.finder.entities.queries.requests.MessagesListRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.MessagesCountPayload;
import com.solbetor.finder.entities.queries.responses.payloads.MessagesListPayload;
import com.solbetor.finder.entities.queries.responses.wrappers.MessagesCountResponse;
import com.solbetor.finder.entities.queries.responses.wrappers.MessagesListResponse;
import com.solbetor.finder.models.map.events.MessageCountHolder;
import com.solbetor.finder.messages.MessagesDeleteCall;
import com.solbetor.finder.messages.MessagesListCall;
import com.solbetor.finder.util.CollectionUtils;
import com.solbetor.finder.util.PluralFormatter;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.ViewFactory;
import com.solbetor.finder.ui.lists.adapters.MessageListAdapter;
import com.solbetor.finder.ui.rows.MessageRow;
import com.solbetor.finder.ui.components.PullToRefreshView;
import com.solbetor.finder.ui.HorizontalLayout;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.ui.StandardTextView;

import java.util.ArrayList;
import java.util.List;

public class MessagesScreen extends StandardActivity implements SwipeRefreshLayout.OnRefreshListener,
        ResponseListener, MessageListListener {
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode, which lets
     * finishActionMode close an open selection.
     */
    private ActionMode              actionMode;
    private MessageListAdapter      adapter;
    private StyledListView          listView;
    private StandardTextView        emptyLabel;

    // Whether the list has to be loaded from the server
    private boolean                 pendingRequest = true;
    /**
     * The last list payload, saved under "messages_serialized" in onSaveInstanceState and read
     * back in restoreState.
     */
    private MessagesListPayload     payload;
    /**
     * Ids sent by the latest delete; they are kept until the next delete so that
     * handleDeleteResponse can read them when the server answers.
     */
    private List<Integer>           selectedIds;
    private HorizontalLayout listContainer;
    private ArrayList<Message> messages;
    private PullToRefreshView       swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the parent's onCreate, so payload is already set when that method runs.
        restoreState(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no connection, only an error dialog is shown and pendingRequest stays true, so the
        // next resume tries again.
        if (pendingRequest) {
            if (!isConnected()) {
                DialogUtils.showMessage(this, "internet_error", getGbApplication().getConfig().getBrandId());
            } else {
                showDefaultDialog();
                requestMessages();
            }
        }
    }

    @Override
    protected void buildContent(Bundle savedInstanceState) {
        GcmNotificationIntentService.start(this);
        // Remove the scroll view, the list is added in its place
        if (scrollView.getParent() == screenLayout) {
            screenLayout.removeView(scrollView);
        }
        // Order matters: createListContainer creates listContainer, createSwipeRefresh adds
        // swipeRefresh to it, and createListView adds the list to swipeRefresh.
        styleScreenLayout();
        createListContainer();
        createSwipeRefresh();
        createListView();
        // Messages taken from the extras are shown at once; otherwise the list stays empty until
        // the list response arrives.
        if (!pendingRequest) {
            showMessages();
        }
    }

    private void createListContainer() {
        // The -1 values are MATCH_PARENT for width and height, and with weight 1 the container
        // fills screenLayout.
        listContainer = ViewFactory.createLayout(false, "scrollymore_super", brandId, screenLayout,
                new LinearLayout.LayoutParams(-1, -1, 1.0F), context);
        listContainer.setWillNotDraw(false);
    }

    @Override
    protected void prepareData(Bundle savedInstanceState) {
        readMessagesFromExtras(savedInstanceState);
    }

    /**
     * Without a bundle the messages list is loaded from the server. Otherwise
     * the messages are taken from the intent extras and no request is made.
     */
    private void readMessagesFromExtras(Bundle bundle) {
        // The bundle is only tested for null; the list itself comes from the intent's "message"
        // extra, an Object array whose elements are cast one by one to Message.
        if (bundle == null) {
            pendingRequest = true;
        } else {
            Object [] extraList = (Object[])getIntent().getExtras().get("message");
            messages = new ArrayList<Message>();
            for(Object obj : extraList) {
                messages.add((Message)obj);
            }
            pendingRequest = false;
        }
    }

    private void styleScreenLayout() {
        screenLayout.setBackgroundColor(Color.WHITE);
        screenLayout.setWillNotDraw(false);
    }

    /**
     * A new adapter is built over the current list on each call, and the no-messages header is
     * added when the list is empty.
     */
    public void showMessages() {
        if (listView != null) {
            createAdapter();
        }
        if (CollectionUtils.isEmpty(messages)) {
            showNoMessagesLabel();
        }
    }

    private void createSwipeRefresh() {
        // Created only once, even if buildContent runs again.
        if (swipeRefresh == null) {
            swipeRefresh = new PullToRefreshView(this);
            swipeRefresh.setOnRefreshListener(this);

            listContainer.addView(swipeRefresh, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
        }
    }

    private void createListView() {
        listView = new StyledListView(this);
        listView.setCacheColorHint(Color.WHITE);
        listView.setFadingEdgeLength(10);
        // Multiple modal choice makes a long press start an action mode, which MultiChoiceListener
        // drives.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setHeaderDividersEnabled(false);
        swipeRefresh.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
    }

    private void createAdapter() {
        // Construct adapter
        adapter = new MessageListAdapter(this, messages, listView, this);
        listView.setAdapter(adapter);
        listView.setMultiChoiceModeListener(new MultiChoiceListener(adapter));
    }

    private void showNoMessagesLabel() {
        // Removing the previous label first keeps at most one no-messages header, however often
        // this runs.
        listView.removeHeaderView(emptyLabel);
        emptyLabel = new StandardTextView("MessageList.Label.NoMessages", GBApplication.getInstance().getConfig().getBrandId(), context);
        emptyLabel.setGravity(Gravity.CENTER);
        StyledViewStyler.applyStyle(emptyLabel);
        listView.addHeaderView(emptyLabel);
    }

    @Override
    public void onSuccess(int requestType, BaseResponse<? extends BasePayload> response) {
        super.onSuccess(requestType, response);
        switch (requestType) {
            // Id 5454 is handled as a delete response and 8878910 as a list response; any other id
            // is ignored.
            case 5454:
                handleDeleteResponse((MessagesCountResponse)response);
                break;
            case 8878910:
                payload = ((MessagesListResponse)response).getPayload();
                handleListPayload(payload);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(int requestType, BaseResponse<? extends BasePayload> response) {
        super.onFailure(requestType, response);
        switch (requestType) {
            case 5454:
                DialogUtils.showToast(context, response.getMessage(), 1);
                break;
            // A failed list load shows the server's message and closes the screen; a failed delete
            // only shows a toast, and the rows already removed locally stay removed.
            case 8878910:
                DialogUtils.showToast(context, response.getMessage(), 1);
                finish();
                break;
            default:
                break;
        }
    }

    private void requestMessages() {
        MessagesListRequest request = new MessagesListRequest();
        request.setRequestType(2);
        new MessagesListCall(this, this, request).start();
    }

    private void refillAdapter() {
        if (listView != null) {
            if (adapter != null) {
                // The loop runs over a copy, so if the adapter wraps this same list, clearing the
                // adapter cannot empty the items about to be added back.
                ArrayList<Message> messages = new ArrayList<Message>(this.messages);
                adapter.clear();
                for (Message original : messages) {
                    adapter.add(original);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void handleListPayload(MessagesListPayload payload) {
        // A null payload or list keeps the current messages (an empty list if there are none yet)
        // but still rebuilds the view.
        if (payload != null && payload.getMessages() != null) {
            messages = payload.getMessages();
            // The count is published only when the payload carried a message list.
            getGbApplication().getFlowManager().publish(payload.getMessageCount(), this);
        }
        if (messages == null) {
            messages = new ArrayList<Message>();
        }
        // showMessages builds a fresh adapter first, and refillAdapter then reloads it from the
        // current list.
        showMessages();
        refillAdapter();
    }

    /**
     * Response after messages have been deleted.
     */
    private void handleDeleteResponse(MessagesCountResponse response) {
        MessagesCountPayload payload = response.getPayload();
        // Handled only after a delete from this screen; the toast key follows the id count, so 1
        // id gives the singular text and, for example, 3 ids give the plural text.
        if (CollectionUtils.isNotEmpty(selectedIds)) {
            publishCount(payload.getMessageCount());
            removeSelectedMessages();
            if (selectedIds.size() == 1) {
                DialogUtils.showToast(context, "MessageList.Label.Toast.MessageDeletedSingular", 1);
            } else {
                DialogUtils.showToast(context, "MessageList.Label.Toast.MessagesDeleted", 1);
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            payload = (MessagesListPayload)savedInstanceState.getSerializable("messages_serialized");
        }
    }


    public void removeSelectedMessages() {
        // Stepping i back after a removal keeps the next row from being skipped; for ids [5, 7, 9]
        // with 7 selected, 7 is removed at i = 1, i drops to 0, and the loop goes on to check 9 at
        // index 1.
        for (int i = 0; i < messages.size(); i++) {
            Message messageRow = messages.get(i);
            for (Integer selectedId : selectedIds) {
                if (messageRow.getId() == selectedId) {
                    messages.remove(i);
                    adapter.remove(messageRow);
                    i--;
                }
            }
        }
        adapter.notifyDataSetChanged();
        // If the removal leaves the list empty, the no-messages header is shown.
        if (CollectionUtils.isEmpty(messages)) {
            showNoMessagesLabel();
        }
    }

    private class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {

        private final MessageListAdapter adapter;

        private final String             titleFormat;

        public MultiChoiceListener(MessageListAdapter adapter) {
            this.adapter = adapter;
            // The title format is read once, when the listener is built.
            titleFormat = getGbApplication().getConfig().getSelectionTitleFormat();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            // Pull-to-refresh stays off while rows are selected; onDestroyActionMode turns it back
            // on.
            disableRefresh();
            mode.getMenuInflater().inflate(R.menu.messages_menu, menu);
            styleMenu(mode.getMenu());
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title shows the checked count through PluralFormatter; returning false reports
            // that the menu was not changed.
            mode.setTitle(PluralFormatter.format(titleFormat, MessagesScreen.this.adapter.getCheckedItems().size()));
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // Must run before clearSelection, because it reads the checked ids from the
                    // adapter.
                    deleteCheckedMessages();
                    adapter.clearSelection();
                    analyticsTracker.trackEvent("Interaction", "Delete Messages");
                    mode.finish();
                    break;

                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            enableRefresh();
            adapter.clearSelection();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Invalidating calls onPrepareActionMode again, so the title count follows each check
            // or uncheck.
            mode.invalidate();
        }
    }

    private void deleteCheckedMessages() {
        selectedIds = new ArrayList<Integer>();
        selectedIds.addAll(adapter.getCheckedItems());
        // The request is sent only when at least one id is checked, and the rows are removed
        // locally without waiting for the server.
        if (selectedIds != null && selectedIds.size() >= 1) {
            MessagesIdsRequest request = new MessagesIdsRequest();
            request.setMessageIds(selectedIds);
            new MessagesDeleteCall(this, this, request).start();
            removeSelectedMessages();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("messages_serialized", payload);
    }

    @Override
    public void onMessageClicked(MessageRow row) {
        // Any open selection is closed before the message is opened.
        finishActionMode();
        markReadAndOpen(row.getMessage());
        onClick(row);
    }

    /**
     * Mark message as opened and open it according to its type
     */
    private void markReadAndOpen(Message message) {
        message.setStatus(3);
        openMessage(message);
    }

    private void openMessage(Message message) {
        ActivityNavigator navigator = new ActivityNavigator(this);
        // Types 1 and 2 with non-empty data open through the campaign guid and message id; every
        // other message goes through the navigator's openMessage.
        if (isCampaignMessage(message)) {
            navigator.openCampaign(message.getCampaignGuid(), message.getId(), this, getGbApplication().getConfig().getBrandId());
        } else {
            navigator.openMessage(message);
        }
    }

    private void reloadMessages() {
        finishActionMode();
        // The clearing is posted to the handler, so it runs after this method has returned and the
        // request has started.
        clearList();
        showDefaultDialog();
        requestMessages();
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void clearList() {
        
        getHandler().post(new Runnable() {
            
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }
                // The header is removed even when no adapter exists yet.
                listView.removeHeaderView(emptyLabel);
            }
        });
    }

    private boolean isCampaignMessage(Message message) {
        return (message.getType() == 2 || message.getType() == 1) && !StringUtils.isEmpty(message.getData());
    }

    private void enableRefresh() {
        // Enable refresh again after selection
        if (swipeRefresh != null) {
            swipeRefresh.setSwipeToRefreshEnabled(true);
        }
    }

    private void disableRefresh() {
        // Do not enable refresh during selection
        if (swipeRefresh != null) {
            swipeRefresh.setSwipeToRefreshEnabled(false);
        }
    }

    public void onEventMainThread(MessageCountHolder holder) {
        super.onEvent(holder);
        // The list is reloaded only for events from another sender; this screen passes itself when
        // it publishes, so its own counts do not trigger a reload.
        if (holder.getContext() != this) {
            reloadMessages();
        }
    }

    @Override
    public void onRefresh() {
        reloadMessages();
        // The pull indicator stops at once, because reloadMessages shows the default dialog while
        // loading.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public String getStyleId() {
        return "MessageListScreen";
    }

    @Override
    protected String getScreenTitle() {
        return "Messages List";
    }

    @Override
    public int getLoadingStyle() {
        // The loading indicator is centered.
        return Gravity.CENTER;
    }

    @Override
    protected void onContentReady() {
    }

}
