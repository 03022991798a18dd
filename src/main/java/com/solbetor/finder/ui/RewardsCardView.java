/*
 * Shows a rewards card as a two-sided view: the front holds the member label, member number and a
 * barcode area, and the back holds member number and PIN fields, sign-in and PIN buttons and
 * several labels. The constructor builds everything through initViews, taking input types, styles,
 * alignment and offsets from the app config. setLoggedIn(String) flips to the front and fills the
 * barcode area, either from the image cache or by starting a LoyaltyBarcodeCall whose reply comes
 * back through onSuccess, which saves it under the same cacheKey. attachTouchListener undoes this:
 * it restores the placeholder, flips back and clears loggedIn. Tapping the shown barcode opens the
 * barcode screen for loyaltyNumber.
 */
package com.solbetor.finder.ui;

import StyledViewObjects.StyledButtonView;
import StyledViewObjects.StyledEditTextView;
import StyledViewObjects.StyledTextView;
import StyledViewObjects.StyledViewStyler;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MickeyMart.finder.R;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.LoyaltyBarcodeRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BarcodeImagePayload;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.wrappers.BarcodeImageResponse;
import com.solbetor.finder.entities.styledviewdata.Point;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.loyalty.LoyaltyBarcodeCall;
import com.solbetor.finder.util.cache.CacheKeys;
import com.solbetor.finder.util.images.ImageCache;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.ViewFactory;
import com.solbetor.finder.screens.StandardActivity;

/**
 * Acts as its own listener: it handles clicks on the barcode image, focus changes on both input
 * fields (which do nothing), and responses from the barcode call.
 */
public class RewardsCardView extends FlipLayout implements OnClickListener, OnFocusChangeListener, ResponseListener {
   private final StandardActivity mActivity;
   private StandardButton mButtonSignIn;
   private StandardButton mButtonGetPin;
   private StyledEditTextView mEditTextMemberNumber;
   private StyledEditTextView mEditTextPin;
   private StyledTextView mTextViewRegister;
   private View mViewFront;
   private View mViewBack;
   /**
    * Set to true only by the String overload of setLoggedIn, set back to false by
    * attachTouchListener, or set directly through the boolean overload.
    */
   private boolean loggedIn = false;
   private Drawable barcodeDrawable;
   private ImageView barcodeImageView;
   private String loyaltyNumber;
   private BarcodeImagePayload imagePayload;
   private final GBApplication app;
   /**
    * Built in setLoggedIn(String) before any request starts, so onSuccess can save the decoded
    * image under the same key that the cache lookup used.
    */
   private String cacheKey;

   public RewardsCardView(StandardActivity parentActivity, boolean isFlipped, boolean isFlippable) {
      super(parentActivity);
      mActivity = parentActivity;
      // flipped and flippable are assigned before initViews runs, because initViews passes the
      // front and back views to setFrontImage and setBackImage.
      flipped = isFlipped;
      flippable = isFlippable;
      app = GBApplication.getInstance();
      initViews();
   }

   private void initViews() {
      // The layout is attached to this view, so the front and back are found with findViewById
      // right after.
      LayoutInflater.from(mActivity).inflate(R.layout.image_flipper, this, true);

      mViewFront = findViewById(R.id.image_flipper_front);
      mViewBack = findViewById(R.id.image_flipper_back);

      setFrontImage(mViewFront);
      setBackImage(mViewBack);

      mButtonSignIn = (StandardButton) mViewBack.findViewById(R.id.rewards_card_back_button_sign_in);
      mButtonSignIn.setPadding(0, 0, 0, 0);
      mButtonGetPin = (StandardButton) mViewBack.findViewById(R.id.rewards_card_back_button_get_pin);
      mButtonGetPin.setPadding(0, 0, 0, 0);
      mEditTextMemberNumber = (StyledEditTextView) mViewBack.findViewById(R.id.rewards_card_back_member_number);
      mEditTextMemberNumber.setStyleId("member_number_input");
      mEditTextMemberNumber.setOnFocusChangeListener(this);
      StyledViewStyler.applyStyle(mEditTextMemberNumber);
      // The keyboard type for the member number comes from the config's loyalty input settings,
      // not from the layout.
      mEditTextMemberNumber.setInputType(app.getConfig().getLoyaltyInputSettings().getCardNumberInputType());
      mEditTextMemberNumber.setRawInputType(app.getConfig().getLoyaltyInputSettings().getCardNumberInputType());
      mEditTextMemberNumber.setBackgroundResource(R.drawable.field_edittext);
      mEditTextPin = (StyledEditTextView) mViewBack.findViewById(R.id.rewards_card_back_pin);
      mEditTextPin.setTransformationMethod(PasswordTransformationMethod.getInstance());
      mEditTextPin.setStyleId("pin_input");
      StyledViewStyler.applyStyle(mEditTextPin);
      mEditTextPin.setInputType(app.getConfig().getLoyaltyInputSettings().getPasswordInputType());
      mEditTextPin.setRawInputType(app.getConfig().getLoyaltyInputSettings().getPasswordInputType());
      mEditTextPin.setOnFocusChangeListener(this);
      mEditTextPin.setBackgroundResource(R.drawable.field_edittext);
      mButtonSignIn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
      mButtonGetPin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

      StyledTextView textViewSuperText = (StyledTextView) mViewBack.findViewById(R.id.rewards_card_back_sign_in_super);
      textViewSuperText.setStyleId("RegistrationSubLabel");
      textViewSuperText.setGravity(Gravity.CENTER);
      StyledViewStyler.applyStyle(textViewSuperText);

      mTextViewRegister = (StyledTextView) mViewBack.findViewById(R.id.rewards_card_back_register);
      mTextViewRegister.setStyleId("RegisterLabel");
      StyledViewStyler.applyStyle(mTextViewRegister);

      StyledTextView mTextViewSignIn = (StyledTextView) mViewBack.findViewById(R.id.rewards_card_back_sign_in);
      mTextViewSignIn.setStyleId("SignInLabel");
      StyledViewStyler.applyStyle(mTextViewSignIn);

      StyledTextView textCustomerService = (StyledTextView) mViewBack.findViewById(R.id.rewards_card_back_customerservice);
      textCustomerService.setStyleId("CustomerServiceLabel");
      StyledViewStyler.applyStyle(textCustomerService);

      // Screen density turns the configured offsets below into pixel margins.
      DisplayMetrics metrics = new DisplayMetrics();
      ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
      AppSettings settings = app.getConfig();

      /* Set Front card title */
      Point p = settings.getMemberInfoOffset();
      StyledTextView memberNumber = (StyledTextView) mViewFront.findViewById(R.id.rewards_card_front_member_number_label);
      memberNumber.setStyleId("RewardsScreen_RewardsMemberLabel");
      StyledViewStyler.applyStyle(memberNumber);

      /* Set Front card member number */
      StyledTextView textViewMemberNumber = (StyledTextView) mViewFront.findViewById(R.id.rewards_card_front_member_number);
      textViewMemberNumber.setStyleId("RewardsScreen_RewardsMemberNumber");
      StyledViewStyler.applyStyle(textViewMemberNumber);
      LinearLayout linearLayout = (LinearLayout) mViewFront.findViewById(R.id.rewards_card_front_member_info);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();

      // 0 = left, 1 = center, 2 = right
      switch (settings.getMemberInfoAlignment()) {
         case 0:
            linearLayout.setGravity(Gravity.LEFT);
            break;
         case 1:
            linearLayout.setGravity(Gravity.CENTER);
            break;
         case 2:
            linearLayout.setGravity(Gravity.RIGHT);
            break;
      }
      if (p != null) {
         // Each offset is scaled by density and truncated. With offset (10, 25) at density 1.5,
         // the margins become left 15 and top 37, since 37.5 is cut down to 37.
         params.setMargins((int) (p.getX() * metrics.density), (int) (p.getY() * metrics.density), 0, 0);
      }
      RelativeLayout relativeLayout = (RelativeLayout) mViewFront.findViewById(R.id.rewards_card_front_barcode);
      p = settings.getBarcodeOffset();
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
      if (p != null) {
         layoutParams.setMargins((int) (p.getX() * metrics.density), (int) (p.getY() * metrics.density), 0, 0);
      }
      // The placeholder fills the barcode area until showBarcodeImage replaces it, and
      // attachTouchListener puts it back again.
      ViewFactory.addImageView("", "placeholder", -1, relativeLayout, mActivity);
      mEditTextMemberNumber.requestLayout();
   }

   /**
    * Does something only while logged in: it empties the barcode area, adds the placeholder again,
    * calls performFlip and turns loggedIn from true to false.
    */
   public void attachTouchListener() {
      if (isLoggedIn()) {
         RelativeLayout relativeLayout = (RelativeLayout) mViewFront.findViewById(R.id.rewards_card_front_barcode);
         relativeLayout.removeAllViews();
         ViewFactory.addImageView("", "placeholder", -1, relativeLayout, mActivity);
         performFlip();
         setLoggedIn(!isLoggedIn());
      }
   }

   /**
    * Does nothing unless the card is logged out and the front is not visible. After it runs, the
    * front is visible and loggedIn is true.
    */
   public void setLoggedIn(String loyaltyNumber) {
      if (!loggedIn) {
         new Preferences(mActivity);
         if (mViewFront.getVisibility() != View.VISIBLE) {
            AppSettings settings = app.getConfig();
            // If barcodes are disabled or the number is empty, the card still flips but keeps the
            // placeholder, and loyaltyNumber and cacheKey stay as they were.
            if (settings.isLoyaltyBarcodeEnabled() && !StringUtils.isEmpty(loyaltyNumber)) {
               Point p = settings.getBarcodeSize();
               DisplayMetrics metrics = new DisplayMetrics();
               mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
               double scale = metrics.density;
               this.loyaltyNumber = loyaltyNumber;
               // The key joins the number with both configured size values, so the same number at
               // a different barcode size gets its own cache entry.
               cacheKey = "loyalty" + this.loyaltyNumber + p.getX() + "x" + p.getY();
               // Reuse a cached barcode image when available
               barcodeDrawable = mActivity.getImageCache()
                     .getCachedDrawable(CacheKeys.create(cacheKey), mActivity);

               // The network call is made only on a cache miss. Its result comes back through
               // onSuccess, which saves it under this same cacheKey.
               if (barcodeDrawable == null) {
                  LoyaltyBarcodeRequest request = buildLoyaltyRequest(scale, p);
                  new LoyaltyBarcodeCall(mActivity, this, request).start();
               } else {
                  showBarcodeImage();
               }
            }
            // The front is made visible before any response can arrive, because onSuccess
            // drops barcodes that come in while the front is hidden.
            mViewFront.setVisibility(View.VISIBLE);
            performFlip();
            // The guard above means loggedIn is false here, so it always ends up true.
            loggedIn = !loggedIn ? true : false;
         }
      }
   }

   /**
    * The longer scaled side is sent first and the shorter second, so the order of the configured
    * size does not matter. A size of (100, 300) at density 2 gives dimensions (600, 200), with
    * each value truncated to int.
    */
   private LoyaltyBarcodeRequest buildLoyaltyRequest(double scale, Point p) {
      LoyaltyBarcodeRequest request = new LoyaltyBarcodeRequest();
      request.setDimensions((int) Math.max(p.getX() * scale, p.getY() * scale), (int) Math.min(p.getX() * scale,
            p.getY() * scale));
      request.setLoyaltyNumber(this.loyaltyNumber);
      return request;
   }

   /**
    * A non-null view is added centered (-1 is RelativeLayout's TRUE) on top of whatever the
    * barcode area already holds. Null removes every child, the placeholder included.
    */
   public void setBarCode(View barCode) {
      if (barCode != null) {
         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
               RelativeLayout.LayoutParams.WRAP_CONTENT);
         params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
         ((RelativeLayout) mViewFront.findViewById(R.id.rewards_card_front_barcode)).addView(barCode, params);
      } else {
         ((RelativeLayout) mViewFront.findViewById(R.id.rewards_card_front_barcode)).removeAllViews();
      }
   }

   /**
    * Writes straight to the front's member number text and does not touch loyaltyNumber.
    */
   public void setMemberNumber(String memberNumber) {
      ((TextView) mViewFront.findViewById(R.id.rewards_card_front_member_number)).setText(memberNumber);
   }

   public StyledButtonView getSignInButton() {
      return mButtonSignIn;
   }

   public StyledButtonView getRegistrationButton() {
      return mButtonGetPin;
   }

   public StyledEditTextView getMemberNumber() {
      return mEditTextMemberNumber;
   }

   public StyledEditTextView getPinCode() {
      return mEditTextPin;
   }

   public TextView getRegisterLabel() {
      return mTextViewRegister;
   }

   @Override
   public void onFocusChange(View v, boolean hasFocus) {
      // noop
   }

   public boolean isLoggedIn() {
      return loggedIn;
   }

   /**
    * Only sets the flag: no flip, no barcode request and no change to the views.
    */
   public void setLoggedIn(boolean loggedIn) {
      this.loggedIn = loggedIn;
   }

   @Override
   public void onClick(View v) {
      // Only taps on the current barcodeImageView count. The activity's button state is checked
      // first, and logAndDisableButtons is called before the barcode screen opens.
      if (mActivity.areButtonsEnabled() && v == barcodeImageView) {
         mActivity.logAndDisableButtons("Reward card ");
         new ActivityNavigator(mActivity).openBarcode(loyaltyNumber);
      }
   }

   @Override
   public void onSuccess(int requestCode, BaseResponse<? extends BasePayload> response) {
      BarcodeImageResponse barcodeResponse = null;
      // Replies carrying any other request code are ignored.
      if (requestCode == LoyaltyBarcodeCall.requestCode) {
         barcodeResponse = (BarcodeImageResponse) response;
         imagePayload = barcodeResponse.getPayload();
         // A reply that arrives while the front is hidden is kept in imagePayload but is neither
         // cached nor shown.
         if (mViewFront.getVisibility() == View.VISIBLE) {
            // When the payload has no bytes, the placeholder stays.
            if (imagePayload.getImageBytes() != null) {
               barcodeDrawable = new BitmapDrawable(this.getResources(), mActivity.decodeBitmap(
                     imagePayload.getImageBytes(), 0, imagePayload.getImageBytes().length, false));
               if (barcodeDrawable != null) {
                  // Saving under cacheKey means the next setLoggedIn(String) with the same number
                  // and size finds the drawable and makes no request.
                  ImageCache.save((BitmapDrawable) barcodeDrawable, "", cacheKey, mActivity, false);
                  showBarcodeImage();
               }
            }
         }
      }
   }

   /**
    * Failures are ignored, so the barcode area keeps its placeholder.
    */
   @Override
   public void onFailure(int requestCode, BaseResponse<? extends BasePayload> payload) {
   }

   /**
    * Replies with an invalid request hash are ignored as well.
    */
   @Override
   public void onInvalidRequestHash(int requestCode, BaseResponse<? extends BasePayload> payload,
         BaseQuery<? extends BasePayload, ? extends BaseRequest> origQuery) {
   }

   /**
    * Each call swaps the area's contents for a new ImageView with this as its click listener.
    * Because onClick compares identity, only the latest image opens the barcode screen.
    */
   private void showBarcodeImage() {
      RelativeLayout relativeLayout = (RelativeLayout) mViewFront.findViewById(R.id.rewards_card_front_barcode);
      relativeLayout.removeAllViews();
      barcodeImageView = new ImageView(mActivity);
      barcodeImageView.setImageDrawable(barcodeDrawable);
      barcodeImageView.setOnClickListener(this);
      relativeLayout.addView(barcodeImageView);
   }
}
