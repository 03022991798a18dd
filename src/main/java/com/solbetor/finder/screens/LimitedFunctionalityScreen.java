/*
 * Fallback screen with a logo and buttons to retry startup, open a cached barcode, and open the
 * About and Contact screens. prepareData reads the stored loyalty number and creates the
 * navigator. buildContent rebuilds the whole button column inside scrollView, and it runs again on
 * every configuration change. handleViewClick finds the button that was pressed by comparing the
 * clicked view with the button fields. Every finish, whether from back, try again or anything
 * else, sets result 13 for the launching screen.
 */
package com.solbetor.finder.screens;

import StyledViewObjects.StyledLinearLayout;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.MickeyMart.finder.R;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.application.AnalyticsTracker;
import com.solbetor.finder.ui.StandardButton;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.ViewFactory;

public class LimitedFunctionalityScreen extends StandardActivity {

	private ActivityNavigator navigator;
	/**
	 * The button fields are reassigned on each rebuild, so click comparisons always match the
	 * views currently on screen.
	 */
	private StandardButton tryAgainButton;
	private StandardButton barcodeButton;
	/**
	 * Read from app preferences and can be empty, in which case no barcode button is added.
	 */
	private String barcodeNumber;
    private StandardButton contactButton;
    private StandardButton aboutButton;

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Safe to repeat because buildContent removes all views from scrollView before adding new
		// ones.
		buildContent((Bundle) null);
	}

	@Override
	protected void prepareData(Bundle savedInstanceState) {
		navigator = new ActivityNavigator(this);
		barcodeNumber = appPreferences.getLoyaltyCardNumber();
	}

	@Override
    protected void buildContent(Bundle savedInstanceState) {
        resetToolbarMenu();
        applyWhiteBackground();
        scrollView.removeAllViews();
        StyledLinearLayout buttonLayout = ViewFactory
                .createLayout(false, "vert", getGbApplication()
                                .getConfig().getBrandId(),
                        scrollView,
                        new LinearLayout.LayoutParams(
                                -1,
                                -1, 1), this);
        buttonLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Values are scaled by density from dp to pixels; at density 2.0 the top padding is 20 px,
        // and the margins below are 40, 4, 40 and 10 px.
        buttonLayout.setPadding(0, (int) (10 * displayMetrics.density), 0, 0);
        // One LayoutParams instance, with MATCH_PARENT width and WRAP_CONTENT height, is shared by
        // all buttons.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.setMargins((int) (20 * displayMetrics.density),
                (int) (2 * displayMetrics.density),
                (int) (20 * displayMetrics.density),
                (int) (5 * displayMetrics.density));
        addLogo(buttonLayout);
        addTryAgainButton(buttonLayout, layoutParams);
        addBarcodeButton(buttonLayout, layoutParams);
        addAboutButton(buttonLayout, layoutParams);
        addContactButton(buttonLayout, layoutParams);
        dismissDialog();
    }

    private void applyWhiteBackground() {
		scrollView.setBackgroundColor(Color.WHITE);
	}
	
	private void addLogo(StyledLinearLayout buttonLayout) {
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.logo_xl);
		buttonLayout.addView(imageView);
	}

    private void addTryAgainButton(StyledLinearLayout buttonLayout, LinearLayout.LayoutParams layoutParams) {
        tryAgainButton = new StandardButton("tryAgain", this);
        tryAgainButton.setDefaultText(getGbApplication().getConfig().getTryAgainText());
        tryAgainButton.setOnClickListener(this);
        buttonLayout.addView(tryAgainButton, layoutParams);
    }

    // Only offered when a barcode for the loyalty number is already cached.
    private void addBarcodeButton(StyledLinearLayout buttonLayout, LinearLayout.LayoutParams layoutParams) {
        // When this check fails, barcodeButton stays null, and a null field can never equal a
        // clicked view in handleViewClick.
        if (!StringUtils.isEmpty(barcodeNumber) && FullBarcodeScreen
                .isCached(barcodeNumber, this)) {
            barcodeButton = new StandardButton("barcode", this);
            barcodeButton.setDefaultText("Barcode");
            barcodeButton.setOnClickListener(this);
            AnalyticsTracker.setViewAction(barcodeButton, "Open ", "Barcode");
            buttonLayout.addView(barcodeButton, layoutParams);
        }
    }

    private void addAboutButton(StyledLinearLayout buttonLayout, LinearLayout.LayoutParams layoutParams) {
        aboutButton = new StandardButton("about", this);
        aboutButton.setDefaultText("About");
        aboutButton.setOnClickListener(this);
        AnalyticsTracker.setViewAction(aboutButton, "Open ", "About");
        buttonLayout.addView(aboutButton, layoutParams);
    }

    private void addContactButton(StyledLinearLayout buttonLayout, LinearLayout.LayoutParams layoutParams) {
        contactButton = new StandardButton("contact", this);
        contactButton.setDefaultText("Contact Us");
        contactButton.setOnClickListener(this);
        AnalyticsTracker.setViewAction(contactButton, "Open ", "Contact");
        buttonLayout.addView(contactButton, layoutParams);
    }

    @Override
	protected boolean handleViewClick(View view) {
		boolean handled;
		if (view == tryAgainButton) {
			// finish runs first, setting result 13, and then the app restarts.
			finish();
			navigator.restartApp(true);
			handled = true;
		} else if (view == barcodeButton) {
			navigator.openBarcode(barcodeNumber);
			handled = true;
		} else if (view == aboutButton) {
			navigator.openAbout(this);
			handled = true;
		} else if (view == contactButton) {
			navigator.openContact(this);
			handled = true;
		} else
			handled = super.handleViewClick(view);
		
		return handled;
	}

	@Override
	public int getMenuResId() {
		return -2;
	}

	@Override
	protected boolean usesScreenLayout() {
		return false;
	}

    @Override
    protected String getScreenTitle() {
        return "Limited Functionality";
    }

    @Override
    public String getStyleId() {
        return "LimitedFunctionality";
    }

	@Override
	protected boolean restoreFromSavedState(Bundle savedState) {
		return false;
	}

	@Override
	protected boolean hasNavigation() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// Marks the flow as exiting before closing, which the try-again path does not do.
		getGbApplication().getFlowManager().exiting = true;
		finish();
	}
	
	@Override
	public void finish() {
		// The result has to be set before super.finish for the caller to receive it.
		setResult(13);
		super.finish();
	}
}
