/*
 * Builds the card in buildContent and routes its sign-in, registration and register-label taps to
 * this activity's click handling. Signing in stores the typed number and PIN, shows a dialog and
 * starts a LoyaltyLoginCall, whose replies return through onSuccess and onFailure. The menu offers
 * scanning and, when the card is on its front, sign-out; a scanned code returned to
 * onActivityResult fills the member number field but does not sign in.
 */
package com.solbetor.finder.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.MickeyMart.finder.R;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.loyalty.LoyaltyLoginCall;
import com.solbetor.finder.loyalty.LoyaltyLogoutCall;
import com.solbetor.finder.helpers.PasswordHelper;
import com.solbetor.finder.ui.RewardsCardView;
import com.solbetor.finder.ui.DialogUtils;

/**
 * Hosts the rewards card. Signed out, the card shows its sign-in side, where the member number
 * can be typed or scanned; signed in, it turns to the front with the member number and barcode.
 */
public class RewardsScreen extends StandardActivity {

	/**
	 * Created in buildContent; every click, menu and response handler here assumes it already
	 * exists.
	 */
	private RewardsCardView rewardsCard;

	@Override
	protected void buildContent(Bundle savedInstanceState) {
		scrollView.removeAllViews();
		rewardsCard = new RewardsCardView(this, false, true);
		rewardsCard.getSignInButton().setOnClickListener(this);
		rewardsCard.getRegistrationButton().setOnClickListener(this);
		rewardsCard.getRegisterLabel().setOnClickListener(this);
		scrollView.addView(rewardsCard);
		// A member signed in earlier in the session sees the front of the card straight away.
		if (isLoggedIn()) {
			showCard(appPreferences.getAccountNumber());
		}
	}

	private void showCard(String accountNumber) {
		rewardsCard.setMemberNumber(accountNumber);
		rewardsCard.setLoggedIn(accountNumber);
	}

	@Override
	protected boolean handleViewClick(View view) {
		if (view == rewardsCard.getSignInButton()) {
			// The login request reads the account number and password from the preferences.
			appPreferences.setAccountNumber(rewardsCard.getMemberNumber().getText().toString());
			// Whatever is typed is saved as is, even if empty; no check runs before the call
			// starts.
			PasswordHelper.savePassword(rewardsCard.getPinCode().getText().toString(), this);
			showDefaultDialog();
			new LoyaltyLoginCall(this, this).start();
			return true;
		}
		if (view == rewardsCard.getRegistrationButton() || view == rewardsCard.getRegisterLabel()) {
			// PINs and registrations are handled on the loyalty programme's own page.
			new ActivityNavigator(this).open(appSettings.getLoyaltyTarget());
			// Returns false although the tap was handled, unlike the sign-in branch which returns
			// true.
			return false;
		}
		return super.handleViewClick(view);
	}

	@Override
	protected int getMenuResId() {
		return R.menu.rewards_menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_scan) {
			// The scanner hands the code back to onActivityResult.
			actionHandler.openRewardsScreen();
			return true;
		}
		// While the card is still on its sign-in side, sign-out is not handled here and goes to
		// the parent.
		if (item.getItemId() == R.id.menu_sign_out && rewardsCard.isLoggedIn()) {
			rewardsCard.attachTouchListener();
			new LoyaltyLogoutCall(this, this).start();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted; only RESULT_OK with a BARCODE_DATA extra fills the field,
		// and the member still has to tap sign in.
		if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("BARCODE_DATA")) {
			rewardsCard.getMemberNumber().setText(data.getStringExtra("BARCODE_DATA"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSuccess(int taskId, BaseResponse<? extends BasePayload> response) {
		super.onSuccess(taskId, response);
		// Only the login reply leaves the session logged in with the card still on its sign-in side.
		if (isLoggedIn() && !rewardsCard.isLoggedIn()) {
			// For example, signing in as 12345 stores 12345 as both the account and loyalty card
			// number, then turns the card to its front.
			String accountNumber = appPreferences.getAccountNumber();
			// Kept for the barcode offered when the app cannot reach the server.
			appPreferences.setLoyaltyCardNumber(accountNumber);
			showCard(accountNumber);
		}
	}

	@Override
	public void onFailure(int taskId, BaseResponse<? extends BasePayload> response) {
		super.onFailure(taskId, response);
		// Every failed reply, login or logout, shows the server's message; the response itself
		// must not be null.
		DialogUtils.show(this, response.getMessage(), 1);
	}

	@Override
	protected String getScreenTitle() {
		return "Rewards";
	}

	@Override
	public String getStyleId() {
		return "RewardsScreen";
	}
}
