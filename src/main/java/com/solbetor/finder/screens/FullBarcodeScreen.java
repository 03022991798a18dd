/*
 * Shows a loyalty card barcode full-screen on a white background. prepareData looks up a cached
 * image for the loyalty number passed in the intent. buildContent then either shows that image at
 * once or starts a LoyaltyBarcodeCall with this screen as its listener. onSuccess decodes the
 * returned bytes, saves them and shows them through the same showBarcode path. A failed call, or a
 * response without image bytes, shows an error dialog and closes the screen. The static isCached
 * lets other screens check for a stored barcode, using the same key scheme, before opening this
 * one.
 */
package com.solbetor.finder.screens;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.entities.queries.requests.LoyaltyBarcodeRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BarcodeImagePayload;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.wrappers.BarcodeImageResponse;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.loyalty.LoyaltyBarcodeCall;
import com.solbetor.finder.util.BitmapScaler;
import com.solbetor.finder.util.ScreenUtils;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.images.ImageCache;
import com.solbetor.finder.util.cache.CacheKeys;

public class FullBarcodeScreen extends StandardActivity implements ResponseListener {

	/**
	 * Assigned in onSuccess just before handleBarcodeResponse runs, because isImageMissing and the
	 * decode step read it from here.
	 */
	private BarcodeImagePayload barcodePayload;
	/**
	 * Null means no cached image was found, which makes buildContent send a request. showBarcode
	 * replaces it with the processed bitmap.
	 */
	private Drawable barcodeDrawable;
	/**
	 * Feeds both the cache key and the barcode request, so a lookup and a download always refer to
	 * the same number.
	 */
	private String loyaltyNumber;

	@Override
	protected void prepareData(Bundle savedInstanceState) {
		// If the extra is missing this is null, and string concatenation in buildCacheKey then
		// yields "loyaltynull".
		loyaltyNumber = getIntent().getStringExtra("loyalty_number");
		String key = CacheKeys.create(buildCacheKey(loyaltyNumber));
		barcodeDrawable = application.getImageCache().getCachedDrawable(key, this);
	}

	@Override
	protected void buildContent(Bundle savedInstanceState) {
		resetToolbarMenu();
		ScreenUtils.setupScreen(this);
		screenLayout.setGravity(Gravity.CENTER);
		// Clearing the layout first keeps a rebuild from stacking a second image on top of an old
		// one.
		screenLayout.removeAllViews();
		// Without a cached drawable, a barcode call is sent and the image is built later in
		// onSuccess.
		if (barcodeDrawable == null) {
			requestBarcode();
		} else {
			showBarcode();
		}
		dismissDialog();
	}

	private void showBarcode() {
		screenLayout.setBackgroundColor(Color.WHITE);

		// Both the cached drawable and the one built from the response must be BitmapDrawable
		// instances, or this cast throws ClassCastException.
		Bitmap bmp = ((BitmapDrawable) barcodeDrawable).getBitmap();
		Bitmap scaledBitmap = BitmapScaler.scale(bmp);
		Bitmap rotatedBitmap = BitmapScaler.scaleBitmap(scaledBitmap, 90, 1);
		application.getImageCache().saveThumbnail(rotatedBitmap, this);

		// The field now holds the processed drawable, so the displayed image and the field stay in
		// step.
		barcodeDrawable = new BitmapDrawable(getResources(), rotatedBitmap);
		ImageView imageView = new ImageView(activity);
		imageView.setImageDrawable(barcodeDrawable);
		screenLayout.addView(imageView);
	}

	/**
	 * Derives the key the same way prepareData does, e.g. "12345" becomes "loyalty12345" before
	 * CacheKeys.create. It is static, so it reaches the image cache through the application
	 * singleton instead of an instance field.
	 */
	public static boolean isCached(String loyaltyNumber, Activity context) {
		String key = CacheKeys.create(buildCacheKey(loyaltyNumber));
		return GBApplication.getInstance().getImageCache().getCachedDrawable(key, context) != null;
	}

	private static String buildCacheKey(String loyaltyNumber) {
		return "loyalty" + loyaltyNumber;
	}

	private void requestBarcode() {
		showDefaultDialog();
		LoyaltyBarcodeRequest request = buildBarcodeRequest();
		new LoyaltyBarcodeCall(this, this, request).start();
	}

	private LoyaltyBarcodeRequest buildBarcodeRequest() {
		float screenHeight = ScreenUtils.getScreenHeight(this);
		float screenWidth = ScreenUtils.getScreenWidth(this);
		LoyaltyBarcodeRequest request = new LoyaltyBarcodeRequest();
		// The larger screen side always goes first, so the request does not depend on orientation:
		// a 1080x1920 portrait screen and a 1920x1080 landscape screen both send (1920, 1080).
		request.setDimensions((int) Math.max(screenWidth, screenHeight),
				(int) Math.min(screenWidth, screenHeight));
		request.setLoyaltyNumber(loyaltyNumber);
		return request;
	}

	private void handleError(BaseResponse<? extends BasePayload> response) {
		// An empty server message falls back to the "loyaltyBarcodeError" dialog for the brand.
		// Otherwise the server's own text is shown.
		if (StringUtils.isEmpty(response.getMessage()))
			DialogUtils.show(this, "loyaltyBarcodeError",
					getGbApplication().getConfig().getBrandId());
		else
			DialogUtils.show(this, response.getMessage(), 1);
	}

	@Override
	public void onSuccess(int taskId, BaseResponse<? extends BasePayload> response) {
		super.onSuccess(taskId, response);
		// Only results of the barcode call are handled here; any other task result goes no further
		// than super.
		if (taskId == LoyaltyBarcodeCall.requestCode) {
			BarcodeImageResponse barcodeResponse = (BarcodeImageResponse) response;
			barcodePayload = barcodeResponse.getPayload();
			handleBarcodeResponse(barcodeResponse);
		}
	}

	@Override
	public void onFailure(int taskId, BaseResponse<? extends BasePayload> response) {
		super.onFailure(taskId, response);
		if (taskId == LoyaltyBarcodeCall.requestCode) {
			handleError(response);
			// Closing after the error dialog keeps the user from being left on an empty white
			// screen.
			finish();
		}
	}

	private void handleBarcodeResponse(BarcodeImageResponse response) {
		if (isImageMissing()) {
			handleError(response);
			finish();
		} else {
			// Decodes the whole byte array, from offset 0 to its full length.
			barcodeDrawable = new BitmapDrawable(getResources(),
					decodeBitmap(
							barcodePayload.getImageBytes(), 0,
							barcodePayload.getImageBytes().length, false));
			String key = buildCacheKey(loyaltyNumber);
			ImageCache.save((BitmapDrawable) barcodeDrawable, "", key,
					this, true);
			showBarcode();
		}
	}

	@Override
	protected boolean handleViewClick(View view) {
		return super.handleViewClick(view);
	}


	/**
	 * Only a null array counts as missing; an empty array passes this check and goes on to
	 * decoding.
	 */
	private boolean isImageMissing() {
		return barcodePayload.getImageBytes() == null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown on this screen.
		return false;
	}
	
	@Override
	protected String getScreenTitle() {
		return "Loyalty Barcode";
	}

	@Override
	public String getStyleId() {
		return "FullBarcodeScreen";
	}
}
