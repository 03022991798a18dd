/*
 * Shows server slides in a vertical LinearLayout. refreshContent either draws the loaded slides
 * or, while none are loaded, shows the preloaded home image and starts a query. The query's
 * onSuccess stores the slides and calls refreshContent again. addSlideItem walks the item tree
 * depth first and nests layouts inside their parent. Query callbacks are forwarded to the host
 * StandardActivity only while the fragment is attached; otherwise they are dropped.
 */
package com.solbetor.finder.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.MickeyMart.finder.R;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.SlidesPayload;
import com.solbetor.finder.entities.slides.SlideDivider;
import com.solbetor.finder.entities.slides.SlideImage;
import com.solbetor.finder.entities.slides.SlideItem;
import com.solbetor.finder.entities.slides.SlideLabel;
import com.solbetor.finder.entities.slides.SlideLayout;
import com.solbetor.finder.entities.slides.Slides;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.slides.SlidesHomeQuery;
import com.solbetor.finder.slides.SlidesScreenQuery;
import com.solbetor.finder.util.ViewFactory;

/**
 * Home layout type 2: the slide view. It shows the home image preloaded at start-up until the
 * server's home slides (SlidesHomeQuery) arrive, then draws them: layouts as rows or columns of
 * their cells, images, labels and dividers. A tap opens the nearby stations (action 8). With a
 * "screen_id" argument (SlidesScreen) it shows that screen's slides (SlidesScreenQuery) instead.
 */
public class HomeSlidesFragment extends HomeFragment implements ResponseListener {
    private LinearLayout slideView;
    /**
     * Null until a query succeeds with slides. The field outlives view rebuilds, so a recreated
     * view draws the slides without asking the server again.
     */
    private Slides slides;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        slideView = new LinearLayout(getActivity());
        slideView.setOrientation(LinearLayout.VERTICAL);
        slideView.setId(R.id.slide_view_id);
        // Clicks anywhere on the view go to the activity, which must be a StandardActivity. The
        // fixed id lets the activity tell this view apart.
        slideView.setOnClickListener((StandardActivity) getActivity());
        refreshContent();
        return slideView;
    }

    @Override
    public void refreshContent() {
        if (slideView == null) {
            return;
        }
        slideView.removeAllViews();
        // Each refresh while nothing is loaded starts a new query, for example one per tap on the
        // refresh menu item, with the placeholder image shown meanwhile.
        if (slides == null || slides.getItems() == null) {
            ImageView homeImage = new ImageView(getActivity());
            homeImage.setAdjustViewBounds(true);
            homeImage.setImageBitmap(GBApplication.getInstance().getImageCache()
                    .loadBitmap(R.drawable.background_image_home, getActivity()));
            slideView.addView(homeImage);
            if (getArguments() != null) {
                // Bundle.getInt returns 0 when the key is missing.
                new SlidesScreenQuery(getActivity(), this, getArguments().getInt("screen_id")).start();
            } else {
                new SlidesHomeQuery(getActivity(), this).start();
            }
        } else {
            // Items are added in list order, top to bottom.
            for (SlideItem item : slides.getItems()) {
                addSlideItem(item, slideView);
            }
        }
    }

    private void addSlideItem(SlideItem item, ViewGroup parent) {
        StandardActivity activity = (StandardActivity) getActivity();
        int brandId = activity.getBrandId();
        if (item instanceof SlideLayout) {
            // Direction 2 makes the first argument true; every other value, including 0, gives
            // false.
            ViewGroup layout = ViewFactory.createLayout(((SlideLayout) item).getDirection() == 2, item.getStyleKey(),
                    brandId, parent, activity);
            // A layout with null cells stays empty.
            if (((SlideLayout) item).getCells() != null) {
                for (SlideItem cell : ((SlideLayout) item).getCells()) {
                    // The cell goes into the new layout, not into parent, so nested layouts nest
                    // their views.
                    addSlideItem(cell, layout);
                }
            }
        } else if (item instanceof SlideImage) {
            ViewFactory.addImageView(((SlideImage) item).getImageUrl(), item.getStyleKey(), brandId, parent, activity);
        } else if (item instanceof SlideLabel) {
            ViewFactory.createTextView(((SlideLabel) item).getText(), item.getStyleKey(), brandId, parent, activity);
        } else if (item instanceof SlideDivider) {
            // The parent's orientation is passed on. The cast requires the parent to be a
            // LinearLayout, which slideView is. Items of any other type get no view.
            ViewFactory.createDivider(((LinearLayout) parent).getOrientation() == LinearLayout.VERTICAL, item.getStyleKey(), 1, ViewFactory.dpToPixels(8.0), parent, activity);
        }
    }

    @Override
    public boolean handleViewClick(View view) {
        // Replaces the base routing: every click runs action 8, whatever view was tapped.
        return ((StandardActivity) getActivity()).getActionHandler().onActionClicked(8, view);
    }

    @Override
    public String getTitle() {
        return "Home Slides";
    }

    @Override
    public void onSuccess(int operationId, BaseResponse<? extends BasePayload> response) {
        // The payload is cast to SlidesPayload. Slides are stored even while detached, so the next
        // refresh draws them. Null slides keep the placeholder, and no new query starts until the
        // next refresh.
        slides = ((SlidesPayload) response.getPayload()).getSlides();
        if (slides != null && isAdded()) {
            refreshContent();
        }
    }

    @Override
    public void onFailure(int operationId, BaseResponse<? extends BasePayload> response) {
        // Reports to the activity only while attached; failures that arrive while detached are
        // dropped.
        if (isAdded()) {
            ((StandardActivity) getActivity()).onFailure(operationId, response);
        }
    }

    @Override
    public void onInvalidRequestHash(int operationId, BaseResponse<? extends BasePayload> response,
            BaseQuery<? extends BasePayload, ? extends BaseRequest> query) {
        if (isAdded()) {
            ((StandardActivity) getActivity()).onInvalidRequestHash(operationId, response, query);
        }
    }

    @Override
    public Handler getHandler() {
        // Null once the fragment is detached.
        return getActivity() != null ? ((StandardActivity) getActivity()).getHandler() : null;
    }
}
