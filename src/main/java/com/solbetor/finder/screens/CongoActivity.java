/*
 * Configures the Congo SDK from the app config, registers it on a background thread and, once
 * registration succeeds, replaces the scroll content with four feature buttons in two columns.
 * Each button carries its feature intent and a tracking event id as view tags. handleViewClick
 * reports the event through AccessTrackerQuery and then launches the intent. Pay at pump first
 * needs the camera permission; when that is not yet held, the launch comes later through
 * onLocationReady. The menu request shows the SDK version with a link to the attribution page.
 */
package com.solbetor.finder.screens;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.MickeyMart.finder.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.application.AnalyticsTracker;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.queries.requests.AccessTrackerRequest;
import com.solbetor.finder.interfaces.LocationCallback;
import com.solbetor.finder.queries.AccessTrackerQuery;
import com.solbetor.finder.ui.HorizontalLayout;
import com.solbetor.finder.ui.components.NcrButton;
import com.solbetor.finder.util.PhotoUtils;
import com.solbetor.finder.util.ViewFactory;
import com.norsarel.conveniencego.Congo;
import com.norsarel.conveniencego.CongoConfig;
import com.norsarel.conveniencego.status.ConfigStatusResult;

import java.util.List;

/**
 * Configures the NCR ConvenienceGo SDK, registers with it and then shows
 * the NCR feature buttons.
 */
public class CongoActivity extends StandardActivity implements View.OnClickListener, LocationCallback{

	@Override
	protected void buildContent(Bundle savedInstanceState) {

		// Makes this screen the LocationCallback, so location callbacks also reach onLocationReady
		// here, which opens Pay at pump.
		setLocationCallback(this);
		
		// Either list may be null or empty, and both cases leave the builder without that kind of
		// profile field.
		List<String> required = getGbApplication().getConfig().getRequiredProfileFields();
		List<String> optional = getGbApplication().getConfig().getOptionalProfileFields();
		
		CongoConfig.CongoConfigBuilder configBuilder = new CongoConfig.CongoConfigBuilder(this, getGbApplication().getConfig().getNcrCompany(), getGbApplication().getConfig().getNcrAppId());
		// The profile is never required and the three images are fixed drawables, whatever the
		// profile field lists hold.
		configBuilder.setUserProfileRequired(false)
		.setBackgroundImage(R.drawable.ncr_background)
		.setHeaderImage(R.drawable.ncr_header_overlay)
		.setPumpConfirmationImage(R.drawable.ncr_pump_confirmation_screen_overlay);

		// Profile field lists reach the builder only when non-empty; each branch also calls
		// setGaEnabled(true).
		if(required != null && required.size() > 0){
			configBuilder
			.setRequiredProfileFields(required.toArray(new String[required.size()]))
			.setGaEnabled(true);
		}
		
		if(optional != null && optional.size() > 0){
			configBuilder
			.setOptionalProfileFields(optional.toArray(new String[optional.size()]))
			.setGaEnabled(true);
		}
		
		// Built once and held in a final local so that the registration thread can capture it.
		final CongoConfig config = configBuilder.build();

		// SDK configuration runs on a new thread, and showDefaultDialog is called from that
		// thread. onFailure dismisses the dialog and closes the screen; onSuccess dismisses it
		// and shows the NCR buttons.
		Thread thread = new Thread(){
			public void run(){
				showDefaultDialog();

				Congo.register(config, new Congo.RegistrationListener() {

					@Override
					public void onFailure(ConfigStatusResult confResult) {
						dismissDialog();
						finish();
					}

					@Override
					public void onSuccess(ConfigStatusResult confResult) {
						dismissDialog();

						showMenuButtons();
					}
				});
			}
		};

		thread.start();
	}
	

	@Override
	protected void onViewsCreated(Bundle savedInstanceState) {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Resets the flow manager's last interaction time to -1 on every focus gain or loss,
		// before the base handling runs.
		getGbApplication().getFlowManager().lastInteractionTime = -1;
		super.onWindowFocusChanged(hasFocus);
	}

	private void showMenuButtons(){
				
		// Clears the scroll view first, so the button set replaces its earlier content instead of
		// being appended to it.
		scrollView.removeAllViews();

		HorizontalLayout buttonsLayout;
		HorizontalLayout leftLayout;
		HorizontalLayout rightLayout;
		LinearLayout.LayoutParams buttonsParams;

		// The -1 sizes are MATCH_PARENT. This outer layout, with weight 0, receives the inner
		// buttons layout created next.
		buttonsLayout = ViewFactory.createLayout(false,
				"super", brandId, scrollView, new LinearLayout.LayoutParams(-1, -1, 0f), activity);

		// Weight 1 is shared by both columns and every button row, giving them equal shares of
		// their parent.
		buttonsParams = new LinearLayout.LayoutParams(-1, -1, 1f);

		// The variable is reused: from here buttonsLayout is the inner layout that holds the two
		// columns.
		buttonsLayout = ViewFactory.createLayout(true, "buttons", getGbApplication().getConfig().getBrandId(), buttonsLayout,
                new LinearLayout.LayoutParams(-1, -1, 0f), this);

		leftLayout = ViewFactory.createLayout(false,
				"", getGbApplication().getConfig().getBrandId(), buttonsLayout, buttonsParams, this);

		rightLayout = ViewFactory.createLayout(false,
				"", getGbApplication().getConfig().getBrandId(), buttonsLayout, buttonsParams, this);

		// left column: pay at pump, profile; right column: pay at register, previous purchases
		addPayAtPumpButton(leftLayout, buttonsParams);
		addPayAtRegisterButton(rightLayout, buttonsParams);
		addProfileButton(leftLayout, buttonsParams);
		addPreviousPurchasesButton(rightLayout, buttonsParams);

	}

	private void addPayAtPumpButton(LinearLayout parent, LinearLayout.LayoutParams params) {
		// The icon, shadow and stroke drawables go together to NcrButton.setIcons.
		int[] icons = new int[] {
				R.drawable.ncr_icon_payatpump,
				R.drawable.ncr_icon_payatpump_shadow,
				R.drawable.ncr_icon_payatpump_stroke
		};
		// 209 is stored on the button as its event id and sent as the access tracker action type
		// on click. The other three buttons use 210 to 212.
		addButton("PayAtPump", Congo.Feature.PAP.createIntent(), 209, icons, parent, params);
	}
	
	private void addPayAtRegisterButton(LinearLayout parent, LinearLayout.LayoutParams params) {
		int[] icons = new int[] {
				R.drawable.ncr_icon_payatregister,
				R.drawable.ncr_icon_payatregister_shadow,
				R.drawable.ncr_icon_payatregister_stroke
		};
		addButton("PayAtRegister", Congo.Feature.PAR.createIntent(), 210, icons, parent, params);
	}
	
	private void addProfileButton(LinearLayout parent, LinearLayout.LayoutParams params) {
		int[] icons = new int[] {
				R.drawable.ncr_icon_editprofile,
				R.drawable.ncr_icon_editprofile_shadow,
				R.drawable.ncr_icon_editprofile_stroke
		};
		addButton("Profile", Congo.Feature.PROFILE.createIntent(), 211, icons, parent, params);
	}
	
	private void addPreviousPurchasesButton(LinearLayout parent, LinearLayout.LayoutParams params) {
		int[] icons = new int[] {
				R.drawable.ncr_icon_viewpreviouspurchases,
				R.drawable.ncr_icon_viewpreviouspurchases_shadow,
				R.drawable.ncr_icon_viewpreviouspurchases_stroke
		};
		addButton("PreviousPurchases", Congo.Feature.PREVIOUS_PURCHASES.createIntent(), 212, icons, parent, params);
	}

	private void addButton(String styleId, Intent intent, int eventId, int[] icons, LinearLayout parent, LinearLayout.LayoutParams params){
		// Each button gets its own centered row layout inside its column, using the shared
		// weighted params.
		LinearLayout rowLayout = ViewFactory.createLayout(false,
				"", getGbApplication().getConfig().getBrandId(), parent, params, this);
		rowLayout.setGravity(Gravity.CENTER);

		NcrButton ncrButton = new NcrButton(styleId, AppSettings.buttonTextStyle, R.drawable.ncr_button_gradient, this);
		ncrButton.setIcons(icons, getGbApplication().getConfig().getBrandId(), styleId);
		ncrButton.setStyleId(styleId);
		// The default tag slot holds the feature intent and the R.id.NcrEvent slot holds the event
		// id. handleViewClick needs both to treat the view as a feature button.
		ncrButton.setTag(intent);

		ncrButton.setTag(R.id.NcrEvent, eventId);
		
		ncrButton.setOnClickListener(this);
		AnalyticsTracker.setViewAction(ncrButton, "NCR ", "Button");
		rowLayout.addView(ncrButton);
	}

	@Override
	protected void onNcrRequested() {

		super.onNcrRequested();

		// After the base handling, a dialog shows Congo.getVersion(). Its Attribution button opens
		// the attribution URL from the app config via ActivityNavigator.openWebPage.
		MaterialDialog dialog = new MaterialDialog.Builder(activity)
				.content("SDK Version: " + Congo.getVersion())
				.positiveText("Attribution")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction which) {
						ActivityNavigator activityNavigator = new ActivityNavigator(activity);
						activityNavigator.openWebPage(GBApplication.getInstance().getConfig().getAttributionUrl(), "attribution");
					}
				}).build();
		dialog.show();
	}

	@Override
	protected boolean handleViewClick(View v) {

		boolean handled = false;

		// Base click handling takes precedence; a view it handles is never tracked or launched
		// here.
		if (super.handleViewClick(v)) {
			handled = true;
		} else if(v != null && v.getTag() != null && v.getTag(R.id.NcrEvent) != null){

			// Any view carrying both tags is reported. The event id becomes the request's action
			// type, and the query starts with this activity as both context and listener.
			AccessTrackerRequest request = new AccessTrackerRequest();
			request.setActionType((Integer) v.getTag(R.id.NcrEvent));
			AccessTrackerQuery query = new AccessTrackerQuery(this, this, request);
			query.start();

			handled = true;
			// Pay at pump starts here when requestCameraPermission returns true; otherwise the
			// click is still tracked and reported handled, and the camera grant launches it.
			if(v instanceof NcrButton){
				// A tagged view that is not an NcrButton is tracked but launches nothing. Every
				// launch uses request code 0.
				if(((NcrButton) v).getStyleId().equals("PayAtPump")){
					if(PhotoUtils.requestCameraPermission(activity, -9999)){
						startActivityForResult((Intent) v.getTag(), 0);
					}
				} else {
					startActivityForResult((Intent) v.getTag(), 0);
				}
			}
		}

		return handled;
	}

	@Override
	public String getStyleId() {
		return "Congo";
	}

	@Override
	public int getMenuResId() {
		return R.menu.ncr_menu;
	}

	@Override
	public int getLoadingStyle() {
		return 22;
	}

	@Override
	protected String getScreenTitle() {
		return "NCR Home";
	}

	/**
	 * The camera grant (request 6) asked for by Pay at pump opens it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The length check covers an empty grant array, which Android delivers when the request is
		// interrupted. Only the first permission's result is examined.
		if (requestCode == 6 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			onLocationReady();
		}
	}

	@Override
	public void onLocationReady() {
		// Builds a new Pay at pump intent instead of reading a button tag, so it works the same
		// from a permission result or a location callback.
		startActivityForResult(Congo.Feature.PAP.createIntent(), 0);
	}
}
