package com.solbetor.finder.screens;

import android.content.Intent;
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
import com.solbetor.finder.listeners.LocationCallback;
import com.solbetor.finder.queries.AccessTrackerQuery;
import com.solbetor.finder.ui.HorizontalLayout;
import com.solbetor.finder.ui.components.NcrButton;
import com.solbetor.finder.util.PhotoUtils;
import com.solbetor.finder.util.ViewFactory;
import com.norsarel.conveniencego.Congo;
import com.norsarel.conveniencego.c_2;
import com.norsarel.conveniencego.status.b_2;

import java.util.List;

/**
 * Configures the NCR ConvenienceGo SDK, registers with it and then shows
 * the NCR feature buttons.
 */
public class CongoActivity extends StandardActivity implements View.OnClickListener, LocationCallback{

	@Override
	protected void buildContent(Bundle savedInstanceState) {

		setLocationCallback(this);
		
		List<String> required = getApp().getConfig().getRequiredProfileFields();
		List<String> optional = getApp().getConfig().getOptionalProfileFields();
		
		c_2.a_2 configBuilder = new c_2.a_2(this, getApp().getConfig().getNcrCompany(), getApp().getConfig().getNcrAppId());
		configBuilder.a(false)
		.a(R.drawable.ncr_background)
		.b(R.drawable.ncr_header_overlay)
		.c(R.drawable.ncr_pump_confirmation_screen_overlay);

		// Profile field lists reach the builder only when non-empty; each branch also calls
		// b(true).
		if(required != null && required.size() > 0){
			configBuilder
			.a(required.toArray(new String[required.size()]))
			.b(true);
		}
		
		if(optional != null && optional.size() > 0){
			configBuilder
			.b(optional.toArray(new String[optional.size()]))
			.b(true);
		}
		
		final c_2 config = configBuilder.a();

		// SDK configuration runs on a new thread, and showDefaultDialog is called from that
		// thread. Callback a dismisses the dialog and closes the screen; callback b dismisses it
		// and shows the NCR buttons.
		Thread thread = new Thread(){
			public void run(){
				showDefaultDialog();

				Congo.a(config, new Congo.c_2() {

					@Override
					public void a(b_2 confResult) {
						dismissDialog();
						finish();
					}

					@Override
					public void b(b_2 confResult) {
						dismissDialog();

						showMenuButtons();
					}
				});
			}
		};

		thread.start();
	}
	

	@Override
	protected void onPostCreate2(Bundle savedInstanceState) {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The flow manager's lastInteractionTime is set to -1 on every focus change, before the
		// superclass sees the change.
		getApp().getFlowManager().lastInteractionTime = -1;
		super.onWindowFocusChanged(hasFocus);
	}

	private void showMenuButtons(){
				
		// Removes the previous content so the button grid replaces it.
		scrollView.removeAllViews();

		HorizontalLayout buttonsLayout;
		HorizontalLayout leftLayout;
		HorizontalLayout rightLayout;
		LinearLayout.LayoutParams buttonsParams;

		buttonsLayout = ViewFactory.createLayout(false,
				"super", brandId, scrollView, new LinearLayout.LayoutParams(-1, -1, 0f), activity);

		buttonsParams = new LinearLayout.LayoutParams(-1, -1, 1f);

		// buttonsLayout is reassigned: the "buttons" row nests inside the "super" layout, and both
		// columns are added to that row.
		buttonsLayout = ViewFactory.createLayout(true, "buttons", getApp().getConfig().getBrandId(), buttonsLayout,
                new LinearLayout.LayoutParams(-1, -1, 0f), this);

		leftLayout = ViewFactory.createLayout(false,
				"", getApp().getConfig().getBrandId(), buttonsLayout, buttonsParams, this);

		rightLayout = ViewFactory.createLayout(false,
				"", getApp().getConfig().getBrandId(), buttonsLayout, buttonsParams, this);

		// left column: pay at pump, profile; right column: pay at register, previous purchases
		addPayAtPumpButton(leftLayout, buttonsParams);
		// Call order sets the top-to-bottom order within each column.
		addPayAtRegisterButton(rightLayout, buttonsParams);
		addProfileButton(leftLayout, buttonsParams);
		addPreviousPurchasesButton(rightLayout, buttonsParams);

	}

	private void addPayAtPumpButton(LinearLayout parent, LinearLayout.LayoutParams params) {
		int[] icons = new int[] {
				R.drawable.ncr_icon_payatpump,
				R.drawable.ncr_icon_payatpump_shadow,
				R.drawable.ncr_icon_payatpump_stroke
		};
		// The event id is stored under R.id.NcrEvent and sent as the access tracker action type
		// when the button is clicked; each of the four buttons uses its own id, 209 to 212.
		addButton("PayAtPump", Congo.a_2.PAP.a(), 209, icons, parent, params);
	}
	
	private void addPayAtRegisterButton(LinearLayout parent, LinearLayout.LayoutParams params) {
		int[] icons = new int[] {
				R.drawable.ncr_icon_payatregister,
				R.drawable.ncr_icon_payatregister_shadow,
				R.drawable.ncr_icon_payatregister_stroke
		};
		addButton("PayAtRegister", Congo.a_2.PAR.a(), 210, icons, parent, params);
	}
	
	private void addProfileButton(LinearLayout parent, LinearLayout.LayoutParams params) {
		int[] icons = new int[] {
				R.drawable.ncr_icon_editprofile,
				R.drawable.ncr_icon_editprofile_shadow,
				R.drawable.ncr_icon_editprofile_stroke
		};
		addButton("Profile", Congo.a_2.PROFILE.a(), 211, icons, parent, params);
	}
	
	private void addPreviousPurchasesButton(LinearLayout parent, LinearLayout.LayoutParams params) {
		int[] icons = new int[] {
				R.drawable.ncr_icon_viewpreviouspurchases,
				R.drawable.ncr_icon_viewpreviouspurchases_shadow,
				R.drawable.ncr_icon_viewpreviouspurchases_stroke
		};
		addButton("PreviousPurchases", Congo.a_2.PREVIOUS_PURCHASES.a(), 212, icons, parent, params);
	}

	/**
	 * Each button sits in its own centred row. The plain tag holds the intent to launch and the
	 * R.id.NcrEvent tag holds the event id; handleViewClick needs both set.
	 */
	private void addButton(String styleId, Intent intent, int eventId, int[] icons, LinearLayout parent, LinearLayout.LayoutParams params){
		LinearLayout rowLayout = ViewFactory.createLayout(false,
				"", getApp().getConfig().getBrandId(), parent, params, this);
		rowLayout.setGravity(Gravity.CENTER);

		NcrButton ncrButton = new NcrButton(styleId, AppSettings.buttonTextStyle, R.drawable.ncr_button_gradient, this);
		ncrButton.setIcons(icons, getApp().getConfig().getBrandId(), styleId);
		ncrButton.setStyleId(styleId);
		ncrButton.setTag(intent);

		ncrButton.setTag(R.id.NcrEvent, eventId);
		
		ncrButton.setOnClickListener(this);
		AnalyticsTracker.setViewAction(ncrButton, "NCR ", "Button");
		rowLayout.addView(ncrButton);
	}

	@Override
	protected void onNcrRequested() {

		super.onNcrRequested();

		MaterialDialog dialog = new MaterialDialog.Builder(activity)
				.b("SDK Version: " + Congo.b())
				.c("Attribution")
				.a(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction which) {
						ActivityNavigator activityNavigator = new ActivityNavigator(activity);
						activityNavigator.openWebPage(GBApplication.getInstance().getConfig().getAttributionUrl(), "attribution");
					}
				}).b();
		dialog.show();
	}

	@Override
	protected boolean handleViewClick(View v) {

		boolean handled = false;

		if (super.handleViewClick(v)) {
			handled = true;
		} else if(v != null && v.getTag() != null && v.getTag(R.id.NcrEvent) != null){

			AccessTrackerRequest request = new AccessTrackerRequest();
			// The keyed tag must be an Integer, as addButton stores it; any other type makes this
			// cast throw.
			request.setActionType((Integer) v.getTag(R.id.NcrEvent));
			AccessTrackerQuery query = new AccessTrackerQuery(this, this, request);
			query.start();

			handled = true;
			// Pay at pump starts only when requestCameraPermission returns true; otherwise the
			// click is still tracked and reported handled, but nothing launches here.
			if(v instanceof NcrButton){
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
	protected String getTitleText() {
		return "NCR Home";
	}

	@Override
	public void onPayAtPump() {
		startActivityForResult(Congo.a_2.PAP.a(), 0);
	}
}
