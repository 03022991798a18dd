/*
 * Feedback form built on FormScreen's top and bottom content hooks. When stationDetails is set,
 * possibly restored from saved state, the screen shows that station and sends its id and
 * department. Otherwise it loads nearby stations, both while building content and on each location
 * callback, and fills a spinner with a default prompt, the init response's feedback departments
 * and then the stations. Submitting validates the form and then starts a FeedbackQuery. Results
 * arrive in onSuccess and onFailure keyed by query id; success stores the contact details in
 * preferences and closes the screen.
 */
package com.solbetor.finder.screens;

import StyledViewObjects.StyledCheckBox;
import StyledViewObjects.StyledEditTextView;
import StyledViewObjects.StyledLinearLayout;
import StyledViewObjects.StyledRow;
import StyledViewObjects.StyledSpinner;
import StyledViewObjects.StyledTable;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.MickeyMart.finder.R;
import com.brand.theme.BrandTheme;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.ui.DialogFactory;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.entities.queries.requests.FeedbackRequest;
import com.solbetor.finder.entities.queries.requests.StationListRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.InitPayload;
import com.solbetor.finder.entities.queries.responses.payloads.StationDetailsPayload;
import com.solbetor.finder.entities.queries.responses.payloads.StationListPayload;
import com.solbetor.finder.entities.unsorted.FeedbackDepartment;
import com.solbetor.finder.events.map.list.updates.MapRefreshEvent;
import com.solbetor.finder.events.map.list.updates.MapStartEvent;
import com.solbetor.finder.interfaces.LocationCallback;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.FeedbackQuery;
import com.solbetor.finder.stores.StationListQuery;
import com.solbetor.finder.ui.StandardButton;
import com.solbetor.finder.ui.StandardTextView;
import com.solbetor.finder.ui.StationPanel;
import com.solbetor.finder.util.CollectionUtils;
import com.solbetor.finder.util.Logger;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.SystemUtils;
import com.solbetor.finder.util.ViewFactory;
import com.solbetor.finder.util.session.AccountSession;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FeedbackScreen extends FormScreen
	implements StyledSpinner.SpinnerListener, LocationCallback, ResponseListener {

	/**
	 * Null when the screen is bound to a station, because addGeneralFields creates it only without
	 * stationDetails; validateDepartment allows for that.
	 */
	private StyledSpinner departmentSpinner;
	/**
	 * Position in the merged spinner list, or -1 while nothing is chosen. getDepartmentId and
	 * getStationId decode it against the department count.
	 */
	private int selectedDepartmentIndex;

	private StyledLinearLayout replyRow;
	private CheckBox replyCheckBox;

	private StyledEditTextView nameField;
	private StyledEditTextView emailField;
	private StyledEditTextView phoneField;

	private StationPanel stationView;
	/**
	 * Held so that finish can cancel it; replaced on every loadStations call.
	 */
	private StationListQuery stationListTask;

	/**
	 * Non-null binds the screen to one station: no spinner, no station loading, and both ids are
	 * taken from it directly.
	 */
	private StationDetailsPayload stationDetails;

	/**
	 * Source of the spinner's trailing station entries. It is replaced by a new payload at each
	 * load and by the response in onSuccess.
	 */
	private StationListPayload stationList;

	@Override
	protected void onStart() {
		super.onStart();

		// Each start sets up the account session with a fresh MapStartEvent and registers this
		// screen as the location callback again.
		AccountSession.setup(new MapStartEvent());

		setLocationCallback(this);
	}

	@Override
	public void finish() {
		if (stationListTask != null) {
			// Cancels a pending station list query on every close, whether the close follows a
			// successful submit, an offline load or a user action.
			stationListTask.cancel();
		}

		super.finish();
	}

	@Override
	protected void onViewsCreated(Bundle savedInstanceState) {
		super.onViewsCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores a station saved under "station". A missing key leaves stationDetails null,
			// which puts the screen in spinner mode.
			stationDetails = (StationDetailsPayload) savedInstanceState.getSerializable("station");
		}
	}

	@Override
	protected void onAddTopContent(StyledLinearLayout parent) {
		// Background and station panel come first. The call button attaches to the panel, so the
		// panel must exist before addCallButton runs.
		applyBackground();
		addStationPanel((LinearLayout)parent);

		addCallButton();

		// Without a specific station the nearby stations are loaded for the spinner
		if (stationDetails == null) {
			loadStations();
		}

		// The regarding label and spinner appear only without a station; the contact fields always
		// follow.
		addGeneralFields(parent);

		addContactFields(parent);
	}

	@Override
	public void onAddBottomContent(StyledLinearLayout parent) {
		addReplyRow(parent);
	}

	private void addReplyRow(StyledLinearLayout parent) {
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// 5dp left margin, scaled by density: at density 2.0 this is 10 px.
		rowParams.setMargins((int)(5f * displayMetrics.density), 0, 0, 0);

		replyRow = ViewFactory.createLayout(true, "feedback_screen_horiz",
				brandId, parent, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
				Gravity.TOP, this);
		((LinearLayout.LayoutParams)replyRow.getLayoutParams()).setMargins(
				0, 0, 0, (int)(5f * displayMetrics.density));

		replyCheckBox = new StyledCheckBox(this, "Checkbox");
		setupReplyCheckListener();
		replyCheckBox.setPadding(0, 0, 0, (int)(5f * displayMetrics.density));
		// The initial state comes from config, so validateContact may demand a phone or email even
		// if the user never touches the box.
		replyCheckBox.setChecked(getGbApplication().getConfig().isReplyDefaultChecked());
		replyCheckBox.setGravity(Gravity.CENTER_VERTICAL);
		StandardTextView lbl = new StandardTextView("reply", brandId, this);
		lbl.setPadding(0, (int)(5f * displayMetrics.density), 0, (int)(5f * displayMetrics.density));
		lbl.setGravity(Gravity.CENTER);
		replyRow.addView(replyCheckBox, rowParams);
		replyRow.addView(lbl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		AccountSession.tagView(replyCheckBox, "FeedBackCheckbox");
	}

	private void setupReplyCheckListener(){
		// The reordering listener is installed only when SystemUtils.isLollipop() is true; on
		// other versions, unchecking leaves the row as it is.
		if(SystemUtils.isLollipop()){
			replyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!isChecked){
						// Moves the unchecked check box back to the first position of the row
						replyRow.removeView(replyCheckBox);
						replyRow.addView(replyCheckBox, 0);
					}
				}
			});
		}
	}

	private void applyBackground() {
		// Nothing below changes the background unless the config enables a custom background.
		if (getGbApplication().getConfig().isCustomBackgroundEnabled()) {

			if (getGbApplication().getConfig().isBackgroundImageEnabled()) {
				// An image background takes priority over any color, and the hardware layer is set
				// only in this branch.
				screenLayout.setBackgroundDrawable(getBackgroundImage());
				screenLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			} else
				if (stationDetails == null) {
					screenLayout.setBackgroundColor(getResources().getColor(R.color.background_color));
				} else {
					try {
						// The color is read by reflection as a static int field named after the
						// station's brand, so brand id 12 gives background_color_12. A missing
						// field is logged and no color is set.
						Field field = BrandTheme.Colors.class.getField("background_color_" + stationDetails.getBrandId());

						screenLayout.setBackgroundColor(field.getInt(null));
					} catch (Exception e) {
						Logger.logError(this.getClass().getSimpleName(), "Couldn't set background color: " + e.getMessage());
					}

				}
		}
	}

	private void addStationPanel(LinearLayout parent) {
		stationView = new StationPanel(this, parent, stationDetails, this);
		stationView.show();
	}

	private void addCallButton() {
		// The call button needs both a configured phone number and a station panel to attach to.
		if (!StringUtils.isBlank(getGbApplication().getConfig().getPhoneNumber()) && stationView != null) {
			StandardButton lbl = new StandardButton("phonebutton", this);
			// The text is the "FeedbackPhone" formatted string filled with the configured number,
			// and onClick dials this whole text.
			lbl.setDefaultText(ViewFactory.getFormattedString("FeedbackPhone"
					, getGbApplication().getConfig().getPhoneNumber()
			));
			lbl.setOnClickListener(this);
			lbl.setGravity(Gravity.CENTER);

			stationView.setCallStationButton(lbl);
		}
	}

	private void addRegardingLabel(LinearLayout parent) {
		LinearLayout.LayoutParams rowParams;

		rowParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowParams.setMargins((int)(10f * displayMetrics.density), (int)(10f * displayMetrics.density), 0, 0);
		StandardTextView v = new StandardTextView("regarding", brandId, this);
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		parent.addView(v, rowParams);

	}

	private void addDepartmentSpinner(LinearLayout parent) {
		// Starts with only the default department label; populateSpinner later swaps in the merged
		// list.
		departmentSpinner = new StyledSpinner(this, "FeedBackSpinner", com.google.common.collect.Lists.newArrayList(new String[]{getAppConfig().getDefaultDepartmentLabel()}), selectedDepartmentIndex);
		// -1 marks no selection, so validateDepartment rejects a submit until the user picks an
		// entry, even the first one.
		departmentSpinner.setSelectedIndex(-1);
		selectedDepartmentIndex = -1;
		AccountSession.tagView(departmentSpinner, "FeedBackSpinner");
		departmentSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		((LinearLayout.LayoutParams)departmentSpinner.getLayoutParams()).setMargins(
				(int)(2f * displayMetrics.density), 0, (int)(2f * displayMetrics.density), (int)(10f * displayMetrics.density));
		parent.addView(departmentSpinner);

		// disabled until the station list has been loaded
		departmentSpinner.setViewEnabled(false);
	}

	private void addContactFields(LinearLayout parent) {
		StyledTable table = new StyledTable("textfieldlayout", this);
		table.setColumnStretchable(1, true);
		parent.addView(table);
		table.setColumnStretchable(0, true);
		// Rows are 55dp high with 5dp side margins, and both table columns stretch.
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPixels(55.0));
		rowParams.setMargins((int) (5f * displayMetrics.density), 0, (int) (5f * displayMetrics.density), 0);

		addNameRow(table, rowParams);
		addPhoneRow(table, rowParams);
		addEmailRow(table, rowParams);
	}

	private void addNameRow(LinearLayout table, TableRow.LayoutParams rowParams) {
		StyledRow row = new StyledRow("name_row", this);
		table.addView(row);
		nameField = new StyledEditTextView(".NameField", this);
		AccountSession.tagView(nameField, "FeedBackName");
		nameField.setSingleLine();
		// Prefilled from preferences, which saveContactInfo updates after each successful submit,
		// so the last values appear again next time.
		nameField.setDefaultText(appPreferences.getUserName());
		row.addView(ViewFactory.wrapInTextInputLayout(nameField, this, "TextInputLayout.NameField"), rowParams);
	}

	private void addPhoneRow(LinearLayout table, TableRow.LayoutParams rowParams) {
		StyledRow row = new StyledRow("phone_row", this);
		table.addView(row);
		phoneField = new StyledEditTextView(".PhoneField", this);
		AccountSession.tagView(phoneField, "FeedBackPhone");
		phoneField.setSingleLine();
		phoneField.setDefaultText(appPreferences.getUserPhone());
		phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
		row.addView(ViewFactory.wrapInTextInputLayout(phoneField, this, "TextInputLayout.PhoneField"), rowParams);
	}

	private void addEmailRow(LinearLayout table, TableRow.LayoutParams rowParams) {
		StyledRow row;
		row = new StyledRow("email_row", this);
		table.addView(row);

		emailField = new StyledEditTextView("Feedback.EmailField", this);
		AccountSession.tagView(emailField, "FeedBackEmail");
		// Uses the email variation of a text field, while the phone field uses the phone input
		// class.
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailField.setSingleLine();
		emailField.setDefaultText(appPreferences.getUserEmail());
		row.addView(ViewFactory.wrapInTextInputLayout(emailField, this, "TextInputLayout.EmailField"), rowParams);

	}

	private void addGeneralFields(LinearLayout parent) {
		if (stationDetails == null) {
			addRegardingLabel(parent);
			addDepartmentSpinner(parent);
		}
	}

	@Override
	public void onClick(View v) {
		// Dials the button's visible text. Any failure is logged, and the click still reaches
		// super.onClick.
		if (v == stationView.getCallStationButton()) {
			try {
				ActivityNavigator.dialPhone(this, stationView.getCallStationButton().getText().toString());
			} catch (Exception e) {
				Logger.logErrorWithCause("TAG", "Failed to invoke call", e);
			}
		}

		super.onClick(v);
	}

	@Override
	public void onSuccess(int queryId, BaseResponse<? extends BasePayload> response) {
		super.onSuccess(queryId, response);

		// The query id routes the response: 7489748 goes to the feedback success path and
		// 123423421 stores the station list and fills the spinner. Other ids are handled only by
		// super.
		switch (queryId) {
			case 7489748:
				onFeedbackResponse();
				break;
			case 123423421:
				stationList = (StationListPayload) response.getPayload();
				populateSpinner();
				break;
			default: break;
		}
	}

	@Override
	public void onFailure(int queryId, BaseResponse<? extends BasePayload> response) {
		super.onFailure(queryId, response);

		switch (queryId) {
			case 7489748:
				// Only the feedback query shows its server message. A failed station list load
				// shows nothing here, and the spinner stays unpopulated.
				showError(response.getMessage());
			break;
			default: break;
		}

	}

	private void sendFeedback() {
		FeedbackQuery query = new FeedbackQuery(this, this, buildFeedbackRequest());
		query.start();
	}

	private boolean trySubmit() {
		// When offline, no request is sent and false is returned. The wait dialog is skipped on
		// tablet layouts.
		boolean shouldSubmit = isConnected();
		if (shouldSubmit) {
			if (!ViewFactory.isTabletLayout())
				showDefaultDialog();
			sendFeedback();
		}
		return shouldSubmit;
	}

	private void loadStations() {
		if (!isConnected()) {
			// Being offline at load time shows the internet error and closes the screen, because
			// the spinner cannot be filled.
			showInternetError();
			finish();
		} else {
			// stationList is replaced before the query starts, so entries from an earlier load are
			// not used while this one runs.
			stationList = new StationListPayload();
			stationListTask = new StationListQuery(this, this, buildStationListRequest());
			stationListTask.start();
		}
	}

	private void onFeedbackResponse() {
		onFeedbackSuccess();
	}

	private void onFeedbackSuccess() {
		// Contact details are saved and the comment cleared, a map refresh is posted on tablets,
		// the success dialog is shown, and then submitInProgress is set before the screen closes.
		saveContactInfo();
		clearComment();

		postMapRefresh();
		showSuccessDialog();

		submitInProgress = true;
		finish();
	}

	private void postMapRefresh() {
		// The map refresh is posted only on tablet layouts.
		if (ViewFactory.isTabletLayout())
			EventBus.getDefault().post(new MapRefreshEvent());
	}

	private void showError(String errorMessage) {
		showResponseMessage(errorMessage);
	}

	private void showResponseMessage(String message) {

		DialogFactory.createDismissDialog(message,this);
	}

	private void showSuccessDialog() {
		// The key string is passed unchanged to DialogUtils together with the brand id.
		DialogUtils.showKeyedDialog(this, "internet_error|feedback_succesful", getGbApplication().getConfig().getBrandId());
	}

	private void populateSpinner() {
		// Without an init response, or with a null department list, the spinner keeps its single
		// default label.
		if (getGbApplication().getFlowManager().initResponse != null && ((InitPayload)getGbApplication().getFlowManager().initResponse.getPayload()).getFeedbackDepartments()!=null) {
			// The merged order is default prompt, then departments, then stations; getDepartmentId
			// and getStationId depend on this order.
			List<String> options = mergeOptions(getDepartmentNames(), getStationNames());
			departmentSpinner.setItems(options, com.google.common.base.Optional.of(true));
			departmentSpinner.setDialogTitle(com.google.common.base.Optional.of(getGbApplication().getConfig().getDefaultSpinnerText()));

		}
	}

	private void clearComment() {
		commentInput.setDefaultText("");
	}

	private StationListRequest buildStationListRequest() {
		StationListRequest request = new StationListRequest();
		// List type 3 is sent unchanged.
		request.setRequestListType(3);

		Location location = getLastLocation(-9999);

		// With no known location, 0.0 is sent for both coordinates rather than skipping the
		// request.
		if (location == null) {
			request.setLongitude(0.0);
			request.setLatitude(0.0);
		} else {
			request.setLongitude(location.getLongitude());
			request.setLatitude(location.getLatitude());
		}

		return request;
	}

	private FeedbackRequest buildFeedbackRequest() {

		FeedbackRequest feedbackRequest = new FeedbackRequest();
		List<FeedbackDepartment> departments = new ArrayList<>();
		// Without an init payload, departments stays empty, so every index past 0 decodes as a
		// station.
		if (hasInitPayload())
			departments = getInitPayload().getFeedbackDepartments();

		feedbackRequest.setComment(commentInput.getText().toString());
		feedbackRequest.setDepartmentId(getDepartmentId(departments));
		feedbackRequest.setEmail(emailField.getText().toString());
		feedbackRequest.setFirstName(getFirstName());
		feedbackRequest.setLastName(getLastName());
		feedbackRequest.setPhoneNumber(phoneField.getText().toString());
		feedbackRequest.setReplyRequested(replyCheckBox.isChecked());
		feedbackRequest.setStationId(getStationId(departments));

		return feedbackRequest;
	}

	/**
	 * A bound station wins. Otherwise index 0, the default prompt, maps to the first station,
	 * indexes 1 to d (d = departments.size()) give 0, and later indexes pick a station: with 3
	 * departments, index 5 gives stations.get(5 - 1 - 3) = stations.get(1). An empty station list
	 * also gives 0.
	 */
	private int getStationId(List<FeedbackDepartment> departments) {
		int stationId = 0;

		if (stationDetails != null) {
			stationId = stationDetails.getId();
		} else if (stationList != null && !CollectionUtils.isEmpty(stationList.getStations())) {
			if (selectedDepartmentIndex == 0) {
				stationId = stationList.getStations().get(0).getId();
			} else if(selectedDepartmentIndex >= (departments.size()+1)){
				stationId = stationList.getStations().get(selectedDepartmentIndex-1 -departments.size()).getId();
			}
		}


		return stationId;
	}

	/**
	 * A bound station gives its own department. Otherwise index 0 maps to the first init
	 * department, 1 to d map to departments.get(index - 1), and station entries give 0. With 3
	 * departments, index 2 gives departments.get(1) and index 5 gives 0.
	 */
	private int getDepartmentId(List<FeedbackDepartment> departments) {
		int departmentId = stationDetails != null ? stationDetails.getDepartment() :
				selectedDepartmentIndex == 0 ?
						((InitPayload)getGbApplication().getFlowManager().initResponse.getPayload()).getFeedbackDepartments().get(0).getId() :
						((selectedDepartmentIndex < departments.size()+1) ? departments.get(selectedDepartmentIndex-1).getId() : 0) ;

		return departmentId;
	}

	private String getFirstName() {
		String name = nameField.getText().toString().trim();

		// Splits at the first space of the trimmed name, so "Ana Maria Lopez" gives "Ana"; a
		// single word is returned whole.
		return name.contains(" ") ? name.substring(0, name.indexOf(' ')) : name;
	}

	private String getLastName() {
		String name = nameField.getText().toString().trim();

		// Returns everything after the first space, so "Ana Maria Lopez" gives "Maria Lopez" and a
		// single word gives "".
		return name.contains(" ") ? name.substring(name.indexOf(' ') + 1) : "";
	}

	private boolean validateDepartment() {

		boolean hasDepartment = true;

		// Enforced only without a bound station; a spinner that was never created counts as no
		// choice.
		if (stationDetails == null && (departmentSpinner == null || selectedDepartmentIndex == -1)) {
			showDepartmentError();
			hasDepartment= false;
		}
		return hasDepartment;
	}
	private boolean validateComment(){

		boolean hasComment = true;

		if (StringUtils.isBlank(commentInput.getText().toString())) {
			showCommentError();
			hasComment = false;
		}
		return hasComment;
	}
	private boolean validateEmail() {

		boolean emailValid = true;

		// A blank email is allowed; otherwise the trimmed text must pass isValidEmail.
		if (!StringUtils.isBlank(emailField.getText().toString()) && !StringUtils.isValidEmail(emailField.getText().toString().trim())) {
			showEmailError();
			emailValid = false;
		}
		return emailValid;
	}
	private boolean validatePhone() {

		boolean phoneValid = true;

		// A blank phone is allowed; a non-blank one is checked without trimming.
		if (!StringUtils.isBlank(phoneField.getText().toString()) && !StringUtils.isValidPhone(phoneField.getText().toString())) {
			showPhoneError();
			phoneValid = false;
		}
		return phoneValid;
	}
	private boolean validateContact() {

		boolean hasContact = true;

		// Asking for a reply needs at least one of phone or email, though either one alone may be
		// blank.
		if (replyCheckBox.isChecked() && StringUtils.isBlank(phoneField.getText().toString()) && StringUtils.isBlank(emailField.getText().toString())) {
			showContactError();
			hasContact = false;
		}
		return hasContact;
	}

	private void saveContactInfo() {
		// Stored exactly as typed, without trimming, and read back as the field defaults next
		// time.
		appPreferences.setUserName(nameField.getText().toString());
		appPreferences.setUserEmail(emailField.getText().toString());
		appPreferences.setUserPhone(phoneField.getText().toString());
	}

	private void showDepartmentError() {
		showValidationError(getAppConfig().getDefaultDepartmentErrorMessage());
	}
	private void showCommentError() {
		showValidationError(getAppConfig().getCommentRequiredMessage());
	}
	private void showEmailError() {
		showValidationError(getAppConfig().getEmailInvalidMessage());
	}
	private void showPhoneError() {
		showValidationError(getAppConfig().getPhoneInvalidMessage());
	}
	private void showContactError() {
		showValidationError(getAppConfig().getContactRequiredMessage());
	}
	private void showValidationError(String errorMessage) {

		DialogFactory.createDismissDialog(errorMessage,this);
	}

	private List<String> getDepartmentNames() {
		// Reads initResponse and its department list directly; populateSpinner checks both before
		// this is called.
		List<FeedbackDepartment> departments = ((InitPayload) getGbApplication().getFlowManager().initResponse.getPayload()).getFeedbackDepartments();
		List<String> departmentNames = new ArrayList<>();

		for (FeedbackDepartment department : departments) {
			departmentNames.add(department.getName());
		}

		return departmentNames;
	}

	private List<String> getStationNames() {
		List<String> stationNames;
		if (stationList != null && !CollectionUtils.isEmpty(stationList.getStations())) {
			stationNames = new ArrayList<>();
			for (StationDetailsPayload station : stationList.getStations()) {
				// Each entry reads "name - address".
				stationNames.add(station.getName() + " - " + station.getAddress());
			}
		} else {
			stationNames = new ArrayList<>();
		}
		return stationNames;
	}

	private List<String> mergeOptions(final List<String> departmentNames, List<String> stationNames) {
		// The single-item list holds the default spinner text, which takes index 0 in the merged
		// options.
		return CollectionUtils.mergeLists(com.google.common.collect.Lists.newArrayList(new String[]{getGbApplication().getConfig().getDefaultSpinnerText()})
				, departmentNames, stationNames);

	}

	@Override
	protected boolean handleSubmit() {
		// Submits only when validation passes; trySubmit's false result when offline is returned
		// unchanged.
		return validateForm() && trySubmit();
	}

	@Override
	protected boolean validateForm() {
		// The checks run in this order and stop at the first failure, so at most one error dialog
		// shows per attempt.
		return validateDepartment() && validateComment() && validateEmail() && validatePhone() && validateContact();
	}

	@Override
	protected CharSequence getSubmitLabel() {
		return getString(R.string.feedback_screen_submit);
	}

	@Override
	public String getStyleId() {
		return "Feedback";
	}

	@Override
	public int getLoadingStyle() {
		// Returns 2 without a bound station and -1000 with one; the values are passed on
		// unchanged.
		return stationDetails == null ? 2 : -1000;
	}

	@Override
	protected String getScreenTitle() {
		return "Feedback";
	}

	@Override
	public void onSpinnerItemSelected(int position, String value) {
		// The raw spinner position is what getDepartmentId and getStationId decode.
		selectedDepartmentIndex = position;

		departmentSpinner.setSelectedIndex(selectedDepartmentIndex);
		departmentSpinner.getDefaultSpinnerItemTextView().setText(value);
	}

	@Override
	public void onSpinnerCleared(int position) {
		// Only a cleared selection (-1) restores the default prompt text; selectedDepartmentIndex
		// is not changed here.
		if (position == -1) {
			departmentSpinner.getDefaultSpinnerItemTextView().setText(getGbApplication().getConfig().getDefaultSpinnerText());
		}
	}

	@Override
	public void onLocationReady() {
		// Each location callback reloads the station list, replacing stationList and
		// stationListTask.
		loadStations();
	}

	@Override
	public Context getContext() {
		return this;
	}

}
