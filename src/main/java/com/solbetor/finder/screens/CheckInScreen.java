package com.solbetor.finder.screens;

import StyledViewObjects.StyledButtonView;
import StyledViewObjects.StyledLinearLayout;
import StyledViewObjects.StyledSpinner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MickeyMart.finder.R;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.application.AnalyticsTracker;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.interfaces.LocationCallback;
import com.solbetor.finder.interfaces.PermissionCallback;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.CheckInRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.CheckInPayload;
import com.solbetor.finder.entities.queries.responses.payloads.SocialMediaUpdateStatusPayload;
import com.solbetor.finder.entities.queries.responses.payloads.StationDetailsPayload;
import com.solbetor.finder.entities.queries.responses.payloads.StationListPayload;
import com.solbetor.finder.entities.queries.responses.wrappers.CheckInResponse;
import com.solbetor.finder.entities.queries.responses.wrappers.SocialMediaUpdateStatusResponse;
import com.solbetor.finder.entities.styledviewdata.ExternalCheckinObject;
import com.solbetor.finder.entities.unsorted.SocialMedia;
import com.solbetor.finder.helpers.SocialMediaStatusUpdater;
import com.solbetor.finder.ui.DialogFactory;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.queries.checkin.CheckInCandidatesTask;
import com.solbetor.finder.queries.checkin.CheckInTask;
import com.solbetor.finder.ui.HorizontalLayout;
import com.solbetor.finder.ui.StandardTextView;
import com.solbetor.finder.ui.StationPanel;
import com.solbetor.finder.util.BitmapScaler;
import com.solbetor.finder.util.CollectionUtils;
import com.solbetor.finder.util.FileUtils;
import com.solbetor.finder.util.Logger;
import com.solbetor.finder.util.PhotoUtils;
import com.solbetor.finder.util.SocialMediaRegistry;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.SystemUtils;
import com.solbetor.finder.util.ViewFactory;
import com.solbetor.finder.util.ViewFader;
import com.solbetor.finder.util.ViewUtils;
import com.solbetor.finder.map.WebViewConfig;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Check-in screen. The station comes either from a station handed in or from the spinner of nearby
 * candidates. The lists socialMedias, networkButtons, signInLabels and networkIds, and the arrays
 * loggedIn and stationAssociated, all line up by position: index i in one means the same network
 * in every other.
 */
public class CheckInScreen extends FormScreen implements StyledSpinner.SpinnerListener, SocialMediaStatusUpdater.UpdateCallback, ResponseListener, LocationCallback, PermissionCallback {

    private static final int TARGET_PHOTO_SIZE = 50;
    private static final String EXTRA_IMAGE_URI = "saved_image";

    private boolean canGoBack = true;
    private int selectedStationIndex;

    private StationDetailsPayload station;
    private StationListPayload stationList;
    private CheckInPayload checkInPayload;
    /**
     * Position, not network id, of the network whose grant web view is open. The grant result
     * handlers read it back.
     */
    private int pendingNetwork;

    private StyledSpinner stationSpinner;
    private List<StandardTextView> signInLabels;
    private LinearLayout commentsLayout;
    private HorizontalLayout imageBackLayout;
    private HorizontalLayout imagesLayout;
    private View photoDivider;

    private List<ImageButton> networkButtons;
    private List<SocialMedia> socialMedias;
    private List<Integer> networkIds;
    /**
     * Per-position "share this check-in" toggle. It is separate from SocialMedia.isLoggedIn(),
     * which is the account sign-in state. Allocated in initNetworkLists.
     */
    private boolean[] loggedIn;
    /**
     * Stays null until refreshStationState resolves a station. It is rebuilt at
     * socialMedias.size() on every refresh.
     */
    private boolean[] stationAssociated;

    private List<SocialMedia> updatedSocialMedias = Lists.newArrayList();
    private StyledButtonView setImageButton;
    private Drawable placeholderDrawable;
    /**
     * Holds BitmapScaler.encode output, which BitmapScaler.decode turns back into a bitmap. Null
     * means no photo. That drives the photo menu and isFinishingAllowed.
     */
    private String imagePath;

    private StationPanel stationInfoView;

    private boolean noStationsFound = false;
    private boolean noStationsDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocationCallback(this);
        setPermissionCallback(this);

        // Brings back a photo that scaleToMaxSize wrote into the intent.
        if (getIntent().getExtras() != null) {
            imagePath = getIntent().getExtras().getString(EXTRA_IMAGE_URI);
        }
    }

    @Override
    protected void onResume() {
        refreshStationState();
        restorePhoto();
        super.onResume();
    }

    @Override
    protected void onViewsCreated(Bundle savedInstanceState) {
        super.onViewsCreated(savedInstanceState);

        if (savedInstanceState != null) {
            station = (StationDetailsPayload) savedInstanceState.getSerializable("station");
        }
    }

    @Override
    protected void onAddTopContent(StyledLinearLayout questionnaireLayout) {
        // With a known station, show its info view. Otherwise start the candidate lookup.
        applyBackgroundImage();
        if (hasStation()) {
            addStationPanel((LinearLayout) questionnaireLayout);
        } else {
            loadCandidatesIfNeeded();
        }

        addStationPicker((LinearLayout) questionnaireLayout);
    }

    @Override
    protected void onAddBottomContent(StyledLinearLayout questionnaireLayout) {
        // Order matters here. initNetworkLists allocates the lists that addSocialMediaRow fills.
        // commentsLayout must exist before the comment input and divider are added to it. The
        // divider must exist before addImagesSection calls updatePhotoArea.
        initNetworkLists();
        addCommentsLayout(questionnaireLayout);
        addShareLabel(questionnaireLayout);
        addSocialMediaRow(questionnaireLayout);
        refreshStationState();
        moveCommentInput();
        addPhotoDivider();
        addImagesSection(commentsLayout);
    }

    private void applyBackgroundImage() {
        if (getGbApplication().getConfig().isBackgroundImageEnabled()) {
            screenLayout.setBackgroundDrawable(getBackgroundImage());
            screenLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    private void addStationPanel(LinearLayout childLayout) {
        stationInfoView = new StationPanel(this, childLayout, station, this);
        stationInfoView.show();
    }

    private void addStationPicker(LinearLayout container) {
        if (!hasStation()) {
            addSpinnerLabel(container);
            addStationSpinner(container);
        }
    }

    private void addSpinnerLabel(LinearLayout container) {
        LinearLayout.LayoutParams options = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 5 dp margins. At density 2.0 that is 10 px.
        options.setMargins((int) (5 * displayMetrics.density), (int) (5 * displayMetrics.density), (int) (5 * displayMetrics.density), 0);

        StandardTextView spinnerLabel = new StandardTextView("spinnerlabel", brandId, this);
        String arg = this.getGbApplication().getConfig().stationsLabel.toLowerCase();
        spinnerLabel.setArgs(arg);
        container.addView(spinnerLabel, options);
    }

    private void addStationSpinner(LinearLayout container) {
        // The spinner starts disabled. fillStationSpinner fills its items later.
        stationSpinner = new StyledSpinner(this, "CheckInSpinner", Lists.newArrayList(), selectedStationIndex);
        LinearLayout.LayoutParams spinnerOptions = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spinnerOptions.setMargins(0, ViewFactory.dpToPixels(5.0), 0, ViewFactory.dpToPixels(10.0));
        stationSpinner.setLayoutParams(spinnerOptions);
        stationSpinner.setEnabled(false);
        container.addView(stationSpinner);
    }

    private void addCommentsLayout(StyledLinearLayout questionnaireLayout) {
        commentsLayout = ViewFactory.createLayout(true, "CommentsAndPhotoLayout", brandId, questionnaireLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), Gravity.CENTER, this);
    }

    private void addShareLabel(StyledLinearLayout questionnaireLayout) {
        TextView shareLabel = ViewFactory.createTextView("sharewith", brandId, questionnaireLayout, this);
        shareLabel.setPadding((int) (10 * displayMetrics.density), (int) (10 * displayMetrics.density), 0, (int) (5 * displayMetrics.density));
        // Hidden unless at least one network's getLocations() contains 1.
        if (!hasShareableNetworks()) {
            shareLabel.setVisibility(View.GONE);
        }
    }

    private void addImageSetButton(ViewGroup parent, LinearLayout.LayoutParams options) {
        setImageButton = new StyledButtonView("_SetImage", this);
        setImageButton.setBackground(placeholderDrawable);
        setImageButton.setLayoutParams(options);
        setImageButton.setOnClickListener(this);
        parent.addView(setImageButton);
    }

    private void addSocialMediaRow(LinearLayout childLayout) {
        StyledLinearLayout networkBar = ViewFactory.createLayout(true, "horiz", brandId, childLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), Gravity.TOP, this);
        ((LinearLayout.LayoutParams) networkBar.getLayoutParams()).setMargins(0, 0, 0, (int) (5 * displayMetrics.density));
        // The loop bound comes from the init payload's list, and socialMedias is indexed with it.
        // This relies on initNetworkLists having set socialMedias to that same list.
        int size = application.getFlowManager().initResponse.getPayload().getSocialMedia().size();

        for (int i = 0; i < size; i++) {
            networkIds.add(socialMedias.get(i).getId());
            addSocialMediaColumn(i, networkBar);
        }
    }

    private void addSocialMediaColumn(int index, StyledLinearLayout colum) {
        StyledLinearLayout column = ViewFactory.createLayout(false, "vert", brandId, colum, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1), this);
        column.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        addNetworkButton(column);
        addSignInLabel(column);
        // Columns are added in order, so the button and label just appended sit at position index
        // in their lists.
        setNetworkState(index, socialMedias.get(index).isLoggedIn());
        updateSignInLabel(index);
        // A hidden column still keeps its list positions, so indices stay aligned with
        // socialMedias.
        if (!isNetworkAvailable(index)) {
            column.setVisibility(View.GONE);
        }
    }

    private void addNetworkButton(LinearLayout socialMedialRow) {
        LinearLayout.LayoutParams opts = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ImageButton networkButton = new ImageButton(CheckInScreen.this);
        networkButton.setOnClickListener(this);
        networkButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.social_network_back));
        networkButtons.add(networkButton);
        socialMedialRow.addView(networkButton, opts);
    }

    private void addSignInLabel(LinearLayout column) {
        StandardTextView signin = ViewFactory.createTextView("signin", brandId, column, this);
        signin.setVisibility(View.GONE);
        signin.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        signin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        signInLabels.add(signin);
    }

    private void moveCommentInput() {
        // This label is never shown. It only supplies the styled text used as the input's hint.
        StandardTextView comments = new StandardTextView("commentHint", brandId, this);
        comments.setDefaultText(getString(R.string.feedback_screen_comments));
        commentsLayout.addView(comments);
        comments.setVisibility(View.GONE);
        commentInput.setHint(comments.getText());
        // The input's background moves to the container, so one framed box surrounds both the
        // comment and the photo button.
        commentsLayout.setBackground(commentInput.getBackground());
        commentsLayout.setPadding((int) (2 * displayMetrics.density), ViewFactory.dpToPixels(8.0), (int) (12 * displayMetrics.density), ViewFactory.dpToPixels(2.0));
        commentInput.setBackground(null);
        ((ViewGroup) commentInput.getParent()).removeView(commentInput);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        TextInputLayout commentLayoutWrapper = ViewFactory.wrapInTextInputLayout(commentInput, this, null);
        commentLayoutWrapper.setBackground(null);
        commentsLayout.addView(commentLayoutWrapper, inputParams);
    }

    private void addPhotoDivider() {
        photoDivider = ViewFactory.createDivider(false, "photodivider", 1, ViewFactory.dpToPixels(8.0), commentsLayout, this);
        photoDivider.setAlpha(.35f);
    }

    private void addImagesSection(LinearLayout questionnaireLayout) {
        imagesLayout = ViewFactory.createLayout(false, "Images", brandId, questionnaireLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT), Gravity.CENTER, this);
        imagesLayout.setPadding(ViewFactory.dpToPixels(12.0), 0, 0, 0);
        placeholderDrawable = resources.getDrawable(R.drawable.signin_social_media_placeholder);
        // Square button of 50 dp, which is 150 px at density 3.0.
        LinearLayout.LayoutParams imageButtonParams = new LinearLayout.LayoutParams((int) (50 * displayMetrics.density), (int) (50 * displayMetrics.density));
        imageBackLayout = ViewFactory.createLayout(true, "_ImageBack", brandId, imagesLayout, imageButtonParams, Gravity.CENTER, this);
        updatePhotoArea();
        addImageSetButton(imageBackLayout, imageButtonParams);
        // Runs after the button exists, because it sets the button's background.
        restorePhoto();
        ViewFader.link(imagesLayout, imageBackLayout);
    }

    @Override
    public boolean handleViewClick(View v) {
        if (stationInfoView != null && v == stationInfoView.getCallStationButton()) {
            callStation();
            return true;
        } else if (v == setImageButton) {
            showPhotoOptions();
            // the photo button click is not reported as handled
            return false;
        } else {
            // Buttons are matched by identity. The match position is the network's index.
            for (int idx = 0; idx < networkButtons.size(); idx++) {
                if (v == networkButtons.get(idx)) {
                    return onNetworkClicked(idx);
                }
            }
        }

        return super.handleViewClick(v);
    }

    @Override
    public void onSuccess(int responseId, BaseResponse<? extends BasePayload> response) {
        super.onSuccess(responseId, response);
        switch (responseId) {
            case 89889789:
                stationList = (StationListPayload) response.getPayload();
                onStationsLoaded();
                break;
            case 3466734:
                checkInPayload = ((CheckInResponse) response).getPayload();
                handleSocialMediaError(response);
                break;
        }
    }

    @Override
    public void onFailure(int responseId, BaseResponse<? extends BasePayload> response) {
        super.onFailure(responseId, response);
        switch (responseId) {
            case 89889789:
                // Set before the dialog so that loadCandidatesIfNeeded does not request candidates
                // again.
                noStationsFound = true;
                showNoStationsDialog();
                break;
            case 3466734:
                handleErrorMessages(response);
                break;
        }
    }

    private void handleSocialMediaError(BaseResponse<? extends BasePayload> response) {
        // When a network grant is missing, fresh network status is fetched. The check-in response
        // is still handled afterwards.
        if (response.getErrorCode() == BaseResponse.ErrorCodes.SOCIAL_MEDIA_NOT_GRANTED.getValue()) {
            refreshNetworkStatus();
        }

        handleCheckInResponse((CheckInResponse) response);
    }

    private void refreshNetworkStatus() {
        SocialMediaStatusUpdater submitter = new SocialMediaStatusUpdater(this, this);
        submitter.submitStatusUpdate();
    }

    private void handleCheckInResponse(CheckInResponse resp) {
        dismissDialog();
        String errorMessage = "";
        // A server message takes priority. Next come per-network failures. Only a clean response
        // counts as success and closes the screen.
        if (!StringUtils.isEmpty(resp.getMessage())) {
            errorMessage = resp.getMessage();
        }

        if (!StringUtils.isEmpty(errorMessage)) {
            DialogUtils.showMessage(this.activity, errorMessage, 1);
        } else if (checkInPayload != null && checkInPayload.getErrorSocialMedias() != null && checkInPayload.getErrorSocialMedias().size() > 0) {
            showNetworkErrors();
        } else {
            DialogUtils.showMessage(this.activity, "checkinscreen|successful_checkin", this.application.getConfig().getDialogStyle());
            // Once cleared, isFinishingAllowed returns false whatever the superclass says.
            canGoBack = false;
            finish();
        }
    }

    private void onStationsLoaded() {
        if (stationList != null && CollectionUtils.isNotEmpty(stationList.getStations())) {
            fillStationSpinner();
        } else {
            showNoStationsDialog();
        }
    }

    private void callStation() {
        try {
            ActivityNavigator.dialPhone(this, stationInfoView.getCallStationButton().getText().toString());
        } catch (Exception e) {
            Logger.logException("Failed to invoke a phone call to station", e);
        }
    }

    private void showPhotoOptions() {
        List<String> labels = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        // Labels and ids are parallel lists. With a photo they are [remove, choose] and [74, 73];
        // without one they are [choose] and [73]. That is why 73 is always added last.
        if (imagePath == null) {
            labels.add(application.getConfig().getChoosePhotoLabel());
        } else {
            labels.add(application.getConfig().getRemovePhotoLabel());
            labels.add(application.getConfig().getChoosePhotoLabel());
            ids.add(74);
        }

        ids.add(73);
        this.showOptionsDialog(labels, ids);
    }

    private boolean onNetworkClicked(int index) {
        boolean handled = false;

        // Falls back to the spinner choice. Returns false when there is no station yet, or when
        // the station does not support the network.
        if (station == null) {
            station = resolveStation();
            if (station == null) {
                return false;
            }
        }

        if (stationSupportsNetwork(station, socialMedias.get(index).getId())) {
            toggleNetworkState(index);
            updatePhotoArea();
            handled = true;
        }

        return handled;
    }

    /**
     * Shows or hides the divider, the photo button frame and the image row together.
     */
    private void updatePhotoArea() {
        if (isPhotoAllowed()) {
            ViewUtils.show(photoDivider);
            ViewUtils.show(imageBackLayout);
            ViewUtils.show(imagesLayout);
        } else {
            ViewUtils.hide(photoDivider);
            ViewUtils.hide(imageBackLayout);
            ViewUtils.hide(imagesLayout);
        }
    }

    /**
     * A photo is allowed when images are enabled and either always allowed or some image-capable
     * network is toggled on. The loop returns at the first match.
     */
    private boolean isPhotoAllowed() {
        boolean allowed = false;
        if (this.application.getConfig().isCheckInImageEnabled()) {
            if (this.application.getConfig().isCheckInImageAlwaysAllowed()) {
                allowed = true;
            } else {
                for (int i = 0; i < this.socialMedias.size(); i++) {
                    if (this.socialMedias.get(i).supportsCheckinImage() && this.loggedIn[i]) {
                        return true;
                    }
                }
            }
        }
        return allowed;
    }

    private void fillStationSpinner() {
        List<String> options = new ArrayList<>();
        // Spinner entries are addresses in stationList order, so a spinner position is also an
        // index into getStations().
        for (StationDetailsPayload station : stationList.getStations()) {
            options.add(station.getAddress());
        }

        stationSpinner.setItems(options, Optional.absent());
        refreshStationState();
    }

    private void loadCandidatesIfNeeded() {
        // Candidates are fetched only when no list exists yet and the list is not already known to
        // be empty. When offline, the internet error is shown instead.
        if ((stationSpinner == null || stationList == null || stationList.getStations() == null) && !noStationsFound) {
            if (!isConnected()) {
                showInternetError();
            } else {
                fetchCandidates();
            }
        }
    }

    private boolean submitCheckIn() {
        boolean handled = false;

        if (!isConnected()) {
            showInternetError();
        } else {
            showDefaultDialog();
            sendCheckIn();
            handled = true;
        }

        return handled;
    }

    private void fetchCandidates() {
        showDefaultDialog();
        new CheckInCandidatesTask(this, this).start();
    }

    /**
     * Runs the submit checks in order: a station can be resolved, a last location is known, and
     * enough networks are on. Each early exit dismisses the loading dialog after 300 ms and calls
     * enableButtons, so the screen never stays blocked.
     */
    private void sendCheckIn() {
        if (!canResolveStation()) {
            dismissDialogDelayed();
            enableButtons();
            return;
        }

        CheckInRequest checkInRequest = buildCheckInRequest();
        if (getLastLocation(-9999) == null) {
            dismissDialogDelayed();
            showGpsError();
            enableButtons();
        } else if (checkInRequest.getSocialMediaNetworks().size() < application.getConfig().getMinSocialNetworks()) {
            dismissDialogDelayed();
            enableButtons();
            showMinNetworksMessage();
        } else {
            new CheckInTask(this, this, checkInRequest).start();
        }
    }

    private boolean isNetworkAvailable(int position) {
        return this.getGbApplication().getFlowManager().initResponse.getPayload().getSocialMedia().get(position).isAvailableInScreen(1);
    }

    private void showMinNetworksMessage() {
        handler.postDelayed(new Runnable() {
            public void run() {
                DialogFactory.createDismissDialog(ViewFactory.format(getCheckInLabel(), new Object[]{String.valueOf(CheckInScreen.this.getAppConfig().getMinSocialNetworks())}), activity);
            }
        }, 300);
    }

    private void showNoStationsDialog() {
        // Guards against stacking the dialog. The flag is cleared again on dismiss. Both
        // confirming and dismissing close the screen.
        if (!noStationsDialogShown) {
            noStationsDialogShown = true;
            new com.afollestad.materialdialogs.MaterialDialog.Builder(this).content(DialogFactory.getMessage("CheckIn.Label.NoNearbyStations")).positiveText(GBApplication.getInstance().getConfig().getOkLabel()).dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.enableButtons();
                }
            }).onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                    canGoBack = false;
                    finish();
                }
            }).dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    noStationsDialogShown = false;
                    finish();
                }
            }).show();
        }
    }

    private void showGpsError() {
        DialogUtils.showDelayedMessage(this, "check_in|gps_error", getGbApplication().getConfig().getDialogStyle(), 300, new Object[0]);
    }

    private void showNetworkErrors() {
        String errorMessage = buildNetworkErrorMessage();
        DialogUtils.showMessage(this, errorMessage, 1);
    }

    /**
     * Call only when canResolveStation is true. Then either station is set or stationList has an entry at
     * selectedStationIndex. An explicit station takes precedence over the spinner choice.
     */
    private CheckInRequest buildCheckInRequest() {
        CheckInRequest req = new CheckInRequest();
        req.setComment(commentInput.getText().toString());

        if (station == null) {
            req.setStationID(stationList.getStations().get(selectedStationIndex).getId());
        } else {
            req.setStationID(station.getId());
        }

        List<Integer> socialMediaNetworks = new ArrayList<>();

        for (int i = 0; i < loggedIn.length; i++) {
            // A network is sent only if the user has it toggled on and the current station
            // supports it.
            if (loggedIn[i] && stationAssociated[i]) {
                socialMediaNetworks.add(socialMedias.get(i).getId());
            }
        }

        req.setSocialMediaNetworks(socialMediaNetworks);

        // The photo is attached only while the photo area is shown. A photo left over after image
        // sharing stops being allowed is not sent.
        if (imageBackLayout.getVisibility() == View.VISIBLE) {
            req.setImage(imagePath);
        }

        return req;
    }

    private void initNetworkLists() {
        // Allocates the per-network lists only when init is loaded. Otherwise they stay null.
        if (hasInitPayload()) {
            this.socialMedias = this.application.getFlowManager().initResponse.getPayload().getSocialMedia();
            this.networkButtons = new ArrayList<>();
            this.networkIds = new ArrayList<>();
            this.loggedIn = new boolean[this.socialMedias.size()];
            this.signInLabels = new ArrayList<>();
        }
    }

    private void startGrantFlow(int index) {
        // The social_network value is the network id at this position, taken from networkIds.
        String grantUrl = this.application.getFlowManager().initResponse.getPayload().getGrantSocialMediaUrl() + "?device_id=" + this.application.getFlowManager().getDeviceId(this) + "&device_type_id=" + getString(R.string.device_type) + "&gas_network_id=" + this.application.getConfig().getGasNetworkId() + "&social_network=" + String.valueOf(this.networkIds.get(index));
        // Stored so the grant result is applied to this column.
        this.pendingNetwork = index;
        WebViewConfig cfg = new WebViewConfig.Builder(grantUrl).withTitle(this.application.getFlowManager().initResponse.getPayload().getGrantSocialMediaSuccessPageName()).withSubtitle(this.application.getFlowManager().initResponse.getPayload().getGrantSocialMediaErrorPageName()).withAllowsBack(false).withShouldStackViews(false).build();
        new ActivityNavigator(this).openWebView(cfg);
    }

    private void markNetworkOn(int index) {
        setNetworkState(index, true);
        updateSignInLabel(index);
    }

    private void markNetworkOff(int index) {
        setNetworkState(index, false);
        updateSignInLabel(index);
    }

    /**
     * The icon arrays are indexed by network id, not position. The choice is also stored under the
     * network's name, and updateNetworkForStation reads it back from there.
     */
    private void setNetworkState(int position, boolean loggedIn) {
        SocialMedia socialMedia = socialMedias.get(position);
        ImageButton button = networkButtons.get(position);

        if (loggedIn) {
            button.setImageDrawable(ContextCompat.getDrawable(CheckInScreen.this, AppSettings.networkOnIcons[networkIds.get(position)]));
            this.loggedIn[position] = true;
            AnalyticsTracker.setViewAction(button, "", socialMedia.getName() + " On");
        } else {
            button.setImageDrawable(ContextCompat.getDrawable(CheckInScreen.this, AppSettings.networkOffIcons[networkIds.get(position)]));
            this.loggedIn[position] = false;
            AnalyticsTracker.setViewAction(button, "", socialMedia.getName() + " Off");
        }

        appPreferences.setNetworkEnabled(socialMedia.getName(), this.loggedIn[position]);
    }

    private void updateSignInLabel(int position) {
        StandardTextView socialMediaSignInLabel = signInLabels.get(position);

        if (!socialMedias.get(position).isLoggedIn()) {
            socialMediaSignInLabel.setVisibility(View.VISIBLE);
        } else {
            socialMediaSignInLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Builds "<prefix>A, B." for failed ids whose names are A and B. An id not found in
     * socialMedias adds no name, but its separator is still added.
     */
    private String buildNetworkErrorMessage() {
        StringBuilder b = new StringBuilder();
        b.append(getGbApplication().getConfig().getSocialMediaErrorPrefix());
        for (int i = 0; i < checkInPayload.getErrorSocialMedias().size(); i++) {
            for (int x = 0; x < socialMedias.size(); x++) {
                if (socialMedias.get(x).getId() == checkInPayload.getErrorSocialMedias().get(i)) {
                    b.append(socialMedias.get(x).getName());
                    break;
                }
            }

            if (i + 1 < checkInPayload.getErrorSocialMedias().size()) {
                b.append(", ");
            }
        }

        b.append(".");
        return b.toString();
    }

    /**
     * Does nothing until a station can be resolved. If no new station resolves, the previous
     * station field is kept.
     */
    protected void refreshStationState() {
        if (canResolveStation()) {
            StationDetailsPayload tempStation = resolveStation();
            if (tempStation != null) {
                station = tempStation;
            }

            if (station != null && socialMedias != null) {
                stationAssociated = new boolean[socialMedias.size()];

                for (int checkIn = 0; checkIn < socialMedias.size(); checkIn++) {
                    updateNetworkForStation(tempStation, checkIn);
                }
            }
        }
    }

    private void updateNetworkForStation(StationDetailsPayload currentStation, int index) {
        SocialMedia socialMedia = socialMedias.get(index);
        int id = socialMedia.getId();
        int[] array;

        // For a supported network, the on or off icon follows the stored choice and the sign-in
        // label follows the account state. For an unsupported network, the icon is shown disabled
        // and no label appears.
        if (stationSupportsNetwork(currentStation, id)) {
            stationAssociated[index] = true;
            if (appPreferences.isNetworkEnabled(socialMedia.getName())) {
                array = AppSettings.networkOnIcons;
                networkButtons.get(index).setImageDrawable(ContextCompat.getDrawable(CheckInScreen.this, AppSettings.networkOnIcons[id]));
            } else {
                array = AppSettings.networkOffIcons;
            }

            if (isNetworkLoggedIn(index)) {
                signInLabels.get(index).setVisibility(View.GONE);
            } else {
                signInLabels.get(index).setVisibility(View.VISIBLE);
            }
        } else {
            array = AppSettings.networkDisabledIcons;
            stationAssociated[index] = false;
            signInLabels.get(index).setVisibility(View.GONE);
        }

        networkButtons.get(index).setImageDrawable(ContextCompat.getDrawable(CheckInScreen.this, array[id]));
    }

    /**
     * If on, turn off. If off and the account is signed in, turn on. If not signed in, open the
     * grant web view; the state changes only when its result arrives.
     */
    private void toggleNetworkState(int index) {
        if (isNetworkOn(index)) {
            markNetworkOff(index);
            enableButtons();
        } else if (isNetworkLoggedIn(index)) {
            markNetworkOn(index);
            enableButtons();
        } else {
            startGrantFlow(index);
        }
    }

    private boolean hasShareableNetworks() {
        if (getGbApplication().getFlowManager().initResponse != null && socialMedias != null) {
            for (SocialMedia media : socialMedias) {
                if (media.getLocations().contains(1)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * An explicit station wins. Otherwise the spinner's current entry is used, once the list
     * exists and is non-empty.
     */
    private StationDetailsPayload resolveStation() {
        StationDetailsPayload currentStation = null;
        if (this.station != null) {
            currentStation = this.station;
        } else if (this.stationSpinner != null && this.stationList != null && this.stationList.getStations() != null && !this.stationList.getStations().isEmpty() && this.selectedStationIndex >= 0) {
            currentStation = this.stationList.getStations().get(this.selectedStationIndex);
        }
        return currentStation;
    }

    /**
     * True only when the station's associated ids include socialNetworkId, the registry knows that
     * id, and the network is available in screen 1. A null station or a null list gives false.
     */
    private boolean stationSupportsNetwork(StationDetailsPayload station, int socialNetworkId) {
        if (station != null && station.getAssociatedSocialMedia() != null) {
            Iterator iterator = station.getAssociatedSocialMedia().iterator();

            SocialMedia network;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                int networkId = ((Integer) iterator.next()).intValue();
                network = SocialMediaRegistry.findById(networkId);
            } while (network == null || network.getId() != socialNetworkId || !network.isAvailableInScreen(1));

            return true;
        }

        return false;
    }

    private boolean hasStation() {
        return this.station != null;
    }

    /**
     * An explicit station is enough on its own. Otherwise a non-empty station list plus a spinner
     * with an index other than -1 is needed. && binds tighter than ||.
     */
    private boolean canResolveStation() {
        boolean stationExists = station != null;
        boolean stationListCreated = stationList != null && stationList.getStations() != null && stationList.getStations().size() >= 1;
        boolean stationSelected = stationSpinner != null && selectedStationIndex != -1;
        return stationExists || stationListCreated && stationSelected;
    }

    private boolean isNetworkOn(int index) {
        return loggedIn[index];
    }

    private boolean isNetworkLoggedIn(int index) {
        return socialMedias.get(index).isLoggedIn();
    }

    private void showGrantError() {
        DialogUtils.showFormattedMessage(this, "socialnetworkscreen|socialNetworksSigningErrorMessage", getGbApplication().getConfig().getDialogStyle(), new Object[]{socialMedias.get(pendingNetwork).getName()});
    }

    /**
     * The network is marked signed in on the shared SocialMedia object and toggled on. The photo
     * area is then re-evaluated, since image permission can depend on it.
     */
    private void onGrantSucceeded() {
        socialMedias.get(pendingNetwork).setLoggedIn(true);
        setNetworkState(pendingNetwork, true);

        if (signInLabels.get(pendingNetwork) != null) {
            signInLabels.get(pendingNetwork).setDefaultText("");
        }

        updatePhotoArea();
    }

    private void showOptionsDialog(List<String> items, final List<Integer> actions) {
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(CheckInScreen.this, android.R.layout.simple_list_item_1, items);

        com.afollestad.materialdialogs.MaterialDialog.Builder dlgBuilder = new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .adapter(listAdapter, new com.afollestad.materialdialogs.MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The flag is set before dispatching, while the dialog closes.
                        getGbApplication().getFlowManager().pickerOpened = true;
                        DialogFactory.dismissQuietly(dialog);
                        onPhotoOptionSelected(actions.get(which));
                    }
                });

        dlgBuilder.show();
    }

    /**
     * Action 73 opens the picker only when permission 8 is held; otherwise nothing happens. Action
     * 74 removes the photo.
     */
    protected void onPhotoOptionSelected(int action) {
        switch (action) {
            case 73:
                if (PhotoUtils.requestCameraPermission(activity, 8)) {
                    Intent intent = createImageIntent(application.getConfig().getChoosePhotoLabel());
                    startActivityForResult(intent, 73);
                }
                break;

            case 74:
                clearPhoto();
                break;
        }
    }

    private Intent createImageIntent(String title) {
        Intent pickImageIntent = new Intent();
        pickImageIntent.setType("image/jpeg");
        pickImageIntent.setAction(Intent.ACTION_GET_CONTENT);
        pickImageIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // A JPEG gallery chooser with camera capture added as an extra initial option.
        Intent intent = Intent.createChooser(pickImageIntent, title);
        Intent cameraIntent = createCameraIntent();
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        return intent;
    }

    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera writes to this cache file, and processCameraPhoto reads the same name back.
        Optional<File> libraryFile = FileUtils.getCacheFile(this, "tempcheckin.png");
        if (libraryFile.isPresent()) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(libraryFile.get()));
        }

        return cameraIntent;
    }

    private void clearPhoto() {
        imagePath = null;
        setImageButton.setBackground(placeholderDrawable);
    }

    @Override
    public String getStyleId() {
        return "checkin";
    }

    @Override
    public boolean validateForm() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 73) {
                // On KitKat, a file data URI is treated as a camera capture. No data at all is
                // also a camera capture. Otherwise the result is read as gallery content.
                if (SystemUtils.isKitKat() && data != null && data.getData() != null && data.getData().toString().contains("file")) {
                    processCameraPhoto();
                    return;
                } else if (data != null && data.getData() != null) {
                    processGalleryResult(data);
                } else {
                    processCameraPhoto();
                }
            }
        } else if (resultCode == 45646511) {
            // result of the social media grant web view
            if (data.getBooleanExtra("webview_success", false)) {
                onGrantSucceeded();
            } else {
                showGrantError();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void processGalleryResult(Intent data) {
        ExternalCheckinObject checkin = application.getConfig().getExternalCheckin();
        Bitmap b = PhotoUtils.loadScaledBitmap(data, checkin.getImageWidth(), checkin.getImageHeight(), this);
        if (b == null) {
            DialogFactory.createDismissDialog(DialogFactory.getMessage("badphotodialog"), this);
        } else {
            processPhoto(b);
        }
    }

    private void processCameraPhoto() {
        ExternalCheckinObject checkIn = application.getConfig().getExternalCheckin();
        Bitmap bitmap = PhotoUtils.findCachedPhoto(this, "tempcheckin.png", checkIn.getImageWidth(), checkIn.getImageHeight());
        if(bitmap != null)
        {
            Log.e("Photo","processPhotoTakenWithCamera: Photo is not null");
        }
        else
        {
            Log.e("Photo","processPhotoTakenWithCamera: Photo is null");
        }
        if (bitmap == null) {
            DialogFactory.createDismissDialog(DialogFactory.getMessage("badphotodialog"), this);
        } else {
            processPhoto(bitmap);
        }
    }

    /**
     * The full bitmap is encoded first, because scaleToMaxSize measures imagePath. The button
     * shows only the thumbnail.
     */
    private void processPhoto(Bitmap bmp) {
        ExternalCheckinObject config = application.getConfig().getExternalCheckin();
        imagePath = BitmapScaler.encode(bmp);
        Bitmap fullBitmap = scaleToMaxSize(bmp, config.getMaxFileSize());
        Bitmap mediumSize = createThumbnail(fullBitmap);
        if(mediumSize != null)
        {
            Log.e("Photo","photoBitmap: Photo is not null");
        }
        else
        {
            Log.e("Photo","photoBitmap: Photo is null");
        }
        application.getImageCache().saveThumbnail(mediumSize, this);
        setImageButton.setBackground(new BitmapDrawable(resources, mediumSize));
    }

    /**
     * Does nothing when no photo is stored.
     */
    private void restorePhoto() {

        if (!StringUtils.isEmpty(imagePath)) {
            Log.e("Photo",imagePath);
            Bitmap bmp = BitmapScaler.decode(imagePath);
            Log.e("Photo","Value of photo is null"+String.valueOf(bmp != null));
            Bitmap fullBitmap = scaleToMaxSize(bmp, application.getConfig().getExternalCheckin().getMaxFileSize());
            Bitmap mediumSize = createThumbnail(fullBitmap);
            application.getImageCache().saveThumbnail(mediumSize, this);
            Log.e("Photo","Value of photo is null"+String.valueOf(bmp != null));
            setImageButton.setBackground(new BitmapDrawable(resources, mediumSize));
        }
    }

    /**
     * ratioSize is maxSize divided by the length of the encoded image. For example, maxSize 100000
     * with a 400000-byte encoding gives 0.25. Scaling happens only when the ratio is strictly
     * between 0 and 1. A maxSize of 0 or less leaves the bitmap unscaled.
     */
    private Bitmap scaleToMaxSize(Bitmap bmp, int maxSize) {
        double ratioSize = 1;
        if(maxSize > 0)
        {
            ratioSize = ((float)maxSize)/imagePath.getBytes().length;
        }
        if (ratioSize > 0 && ratioSize < 1) {
            bmp = BitmapScaler.scale(bmp, ratioSize);
            imagePath = BitmapScaler.encode(bmp);
        }

        // The encoded image is stored in the intent so that onCreate can read it back, and
        // restorePhoto can rebuild the thumbnail when the activity is recreated.
        getIntent().putExtra(EXTRA_IMAGE_URI, imagePath);
        return bmp;
    }

    /**
     * Fits a 50 dp box. At density 2.0 that is 100 × 100 px.
     */
    private Bitmap createThumbnail(Bitmap bmp) {
        return BitmapScaler.scale(bmp, BitmapScaler.calculateScaleFactor(bmp, (int) (TARGET_PHOTO_SIZE * displayMetrics.density), (int) (TARGET_PHOTO_SIZE * displayMetrics.density)));
    }

    private String getCheckInLabel() {
        AppSettings cfg = getGbApplication().getConfig();
        // A minimum of exactly 1 selects the singular message.
        return cfg.getMinSocialNetworks() == 1 ? cfg.getSingleNetworkMessage() : cfg.getMultipleNetworksMessage();
    }

    /**
     * Dismisses the loading dialog after 300 ms.
     */
    public void dismissDialogDelayed() {
        handler.postDelayed(new Runnable() {
            public void run() {
                CheckInScreen.super.dismissDialog();
            }
        }, 300);
    }

    @Override
    protected int getMaxLength() {
        // Comment length limit in characters.
        return 140;
    }

    @Override
    protected CharSequence getSubmitLabel() {
        return "Unstyled";
    }

    @Override
    public boolean isFinishingAllowed() {
        // A chosen photo also satisfies the superclass condition, but only while canGoBack is
        // still true.
        return canGoBack && (super.isFinishingAllowed() || imagePath != null);
    }

    @Override
    protected boolean handleSubmit() {

        // validateForm returns true in this class.
        if (!validateForm()) {
            return false;
        }

        submitCheckIn();

        return true;
    }

    @Override
    public int getLoadingStyle() {
        return 8;
    }

    @Override
    protected String getScreenTitle() {
        return "Check In";
    }

    @Override
    public void onSpinnerItemSelected(int position, String item) {
        // The explicit station is cleared so that resolveStation falls back to the new spinner
        // choice.
        station = null;
        selectedStationIndex = position;
        stationSpinner.getDefaultSpinnerItemTextView().setText(item);
        stationSpinner.setSelectedIndex(selectedStationIndex);
        refreshStationState();
    }

    @Override
    public void onSpinnerCleared(int item) {
        refreshStationState();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onUpdateSucceeded(SocialMediaUpdateStatusResponse response) {
        // An empty or null update leaves the current state as it is. Otherwise the list replaces
        // socialMedias and is written back into the init payload.
        updatedSocialMedias = ((SocialMediaUpdateStatusPayload) response.getPayload()).getSocialMedias();

        if (CollectionUtils.isEmpty(updatedSocialMedias)) {
            return;
        }

        socialMedias = updatedSocialMedias;
        trackNetworkStates(socialMedias);
        syncLoggedInState(socialMedias);
        application.getFlowManager().initResponse.getPayload().setSocialMedia(socialMedias);
        refreshStationState();
    }

    @Override
    public void onUpdateFailed(SocialMediaUpdateStatusResponse response) {
        handleErrorMessages(response);
    }

    private void syncLoggedInState(List<SocialMedia> updated) {
        for (int i = 0; i < updated.size(); i++) {
            SocialMedia social = updated.get(i);
            // Assumes the updated list has the same order as loggedIn and is no longer than it.
            loggedIn[i] = social.isLoggedIn();
        }
    }

    private void trackNetworkStates(List<SocialMedia> updated) {
        for (int i = 0; i < updated.size(); i++) {
            SocialMedia social = updated.get(i);
            appPreferences.setNetworkEnabled(social.getName(), social.isLoggedIn());
        }
    }

    @Override
    public void onPermissionDenied() {
        Intent intent = createImageIntent(application.getConfig().getChoosePhotoLabel());
        startActivityForResult(intent, 73);
    }

    @Override
    public void onLocationReady() {
        sendCheckIn();
    }

    private void handleErrorMessages(BaseResponse<? extends BasePayload> response) {
        String errorMessage = "";
        if (stationList != null && CollectionUtils.isNotEmpty(stationList.getStations())) {
            errorMessage = response.getMessage();
        } else if (!StringUtils.isEmpty(response.getMessage())) {
            errorMessage = response.getMessage();
        }

        // Per-network failures take priority over the general message.
        if (checkInPayload != null && CollectionUtils.isNotEmpty(checkInPayload.getErrorSocialMedias())) {
            showNetworkErrors();
        } else if (!StringUtils.isEmpty(errorMessage)) {
            DialogUtils.showMessage(this.activity, errorMessage, 1);
        }
    }
}
