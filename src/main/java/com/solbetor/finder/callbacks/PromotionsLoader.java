/*
 * Starts promotion calls for one activity and handles their replies, acting as the listener of
 * every call it starts. Each public method fills a request and starts the matching call with this
 * object as listener; replies come back to onSuccess or onFailure, which tell them apart by
 * request id. The search and details methods show the activity's progress dialog first, and every
 * reply dismisses it. The activity also supplies the handler the calls use and takes over replies
 * whose request hash is invalid.
 */
package com.solbetor.finder.callbacks;

import android.os.Handler;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.promotions.Deal;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.PromotionDetailsRequest;
import com.solbetor.finder.entities.queries.requests.PromotionsListRequest;
import com.solbetor.finder.entities.queries.requests.PromotionsMarkAsOpenedRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.MessagesCountPayload;
import com.solbetor.finder.entities.queries.responses.payloads.PromotionDetailsPayload;
import com.solbetor.finder.entities.queries.responses.payloads.PromotionsListPayload;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.promotions.PromotionDetailsCall;
import com.solbetor.finder.promotions.PromotionsMarkAsOpenedCall;
import com.solbetor.finder.promotions.PromotionsSearchCall;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.ui.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the promotion calls: the search lists its coupons and deals, a title a row; a promotion's
 * details open it; a campaign marked as opened publishes the new message count.
 */
public class PromotionsLoader implements ResponseListener {

    /**
     * The screen that owns the dialogs, buttons and handler; every reply acts on it.
     */
    private StandardActivity activity;

    public PromotionsLoader(StandardActivity activity) {
        this.activity = activity;
    }

    public void loadPromotions() {
        activity.showDefaultDialog();
        // The request goes out without any field set here.
        new PromotionsSearchCall(activity, this, new PromotionsListRequest()).start();
    }

    /**
     * The deal is not returned; the details reply opens it in onSuccess.
     */
    public void loadPromotion(String campaignGuid, int promoId) {
        activity.showDefaultDialog();
        PromotionDetailsRequest request = new PromotionDetailsRequest();
        request.setCampaignGuid(campaignGuid);
        request.setPromoId(promoId);
        new PromotionDetailsCall(activity, this, request).start();
    }

    /**
     * Shows no dialog of its own; the reply carries the new count, which onSuccess publishes.
     */
    public void markCampaignOpened(String campaignGuid, int messageId) {
        PromotionsMarkAsOpenedRequest request = new PromotionsMarkAsOpenedRequest();
        request.setCampaignGuid(campaignGuid);
        request.setMessageId(messageId);
        new PromotionsMarkAsOpenedCall(activity, this, request).start();
    }

    @Override
    public void onSuccess(int requestId, BaseResponse<? extends BasePayload> response) {
        // Dismissed before the id is checked, so the dialog closes even for an id that matches no
        // branch, and such a reply does nothing else.
        activity.dismissDialog();
        // The id decides how the payload is cast, so a payload of another type than the branch
        // expects throws ClassCastException.
        if (requestId == PromotionsSearchCall.requestCode) {
            showPromotions((PromotionsListPayload) response.getPayload());
        } else if (requestId == 3462348) {
            new ActivityNavigator(activity).openDeal(((PromotionDetailsPayload) response.getPayload()).getDeal());
        } else if (requestId == 1276777) {
            GBApplication.getInstance().getFlowManager()
                    .publish(((MessagesCountPayload) response.getPayload()).getMessageCount(), activity);
        }
    }

    /**
     * The coupons first, then the deals; a picked one opens.
     */
    private void showPromotions(PromotionsListPayload payload) {
        // Either list may be null and is then skipped; with both null the dialog shows no items.
        final List<Deal> promotions = new ArrayList<Deal>();
        if (payload.getCoupons() != null) {
            promotions.addAll(payload.getCoupons());
        }
        if (payload.getDeals() != null) {
            promotions.addAll(payload.getDeals());
        }
        // Titles are built in the same order as promotions, so the index which points at the
        // picked Deal; with two coupons and one deal, which 2 opens the deal.
        List<String> titles = new ArrayList<String>();
        for (Deal promotion : promotions) {
            titles.add(promotion.getTitle());
        }
        new MaterialDialog.Builder(activity)
                .items(titles)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // promotions is final so that the anonymous callback can read it.
                        new ActivityNavigator(activity).openDeal(promotions.get(which));
                    }
                })
                .show();
    }

    @Override
    public void onFailure(int requestId, BaseResponse<? extends BasePayload> response) {
        // Unlike onSuccess, a failure also re-enables the buttons and shows the reply's message.
        activity.dismissDialog();
        activity.enableButtons();
        DialogUtils.showMessage(activity, response.getMessage());
    }

    @Override
    public void onInvalidRequestHash(int requestId, BaseResponse<? extends BasePayload> response,
                                     BaseQuery<? extends BasePayload, ? extends BaseRequest> query) {
        // Handled entirely by the activity, which also receives the query so it can act on it.
        activity.onInvalidRequestHash(requestId, response, query);
    }

    @Override
    public Handler getHandler() {
        // Calls started here get their handler from this method, so it is always the activity's.
        return activity.getHandler();
    }
}
