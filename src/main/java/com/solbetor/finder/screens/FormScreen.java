/*
 * Builds a scrolling feedback form once in buildContent: the subclass's top content, a counter
 * above a multi-line comment box, the subclass's bottom content, then a submit button. Submit taps
 * are routed through handleViewClick to the subclass's handleSubmit, and each text edit refreshes
 * the counter through the TextWatcher callbacks. A draft is carried across recreation by writing
 * it into the activity's Intent and reading it back when the box is rebuilt. Whether the screen
 * may finish depends on the comment text, connectivity and the submitInProgress flag.
 */
package com.solbetor.finder.screens;

import StyledViewObjects.StyledButtonView;
import StyledViewObjects.StyledEditTextView;
import StyledViewObjects.StyledLinearLayout;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.MickeyMart.finder.R;
import com.solbetor.finder.application.AnalyticsTracker;
import com.solbetor.finder.ui.HorizontalLayout;
import com.solbetor.finder.ui.StandardButton;
import com.solbetor.finder.ui.StandardTextView;
import com.solbetor.finder.util.GeneralUtils;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.ViewFactory;
import com.solbetor.finder.util.session.AccountSession;

/**
 * Base feedback form. Subclasses add content above and below the comment box, and supply the
 * submit label and the submit action. A character limit and counter apply only when getMaxLength
 * is overridden to return 0 or more.
 */
public abstract class FormScreen extends StandardActivity implements TextWatcher {

	/**
	 * The vertical container inside scrollView that holds every section; assigned in buildContent.
	 */
	private StyledLinearLayout scrollLayout;
	/**
	 * Null until addCommentBox runs, which is why the save and finishing checks test it first.
	 */
	protected StyledEditTextView commentInput;
	/**
	 * Nothing in this class sets it to true; while it is true isFinishingAllowed returns false.
	 */
	protected boolean submitInProgress = false;

	/**
	 * Hidden when getMaxLength returns -1; otherwise shows the remaining count.
	 */
	private StandardTextView counterText;

	/**
	 * Recognised by identity in handleViewClick, so it must be this same instance that is added to
	 * the layout.
	 */
	private StyledButtonView submitButton;

	@Override
	protected void buildContent(Bundle savedState) {

		screenLayout.setBackgroundColor(Color.WHITE);

		// A ViewGroup skips its own onDraw by default; this turns drawing back on for the screen
		// layout.
		screenLayout.setWillNotDraw(false);

		// Clears the scroll view so the container built next is its only child.
		scrollView.removeAllViews();

		// The style id is getStyleId plus "scrolly", so a subclass returning "Feedback" styles
		// this container as "Feedbackscrolly".
		scrollLayout = ViewFactory.createLayout(false, getStyleId() + "scrolly", brandId, scrollView, this);
		// 10dp each side: at density 2.0 that is 20 pixels, and the int cast drops fractions, so
		// density 1.33 gives 13.
		scrollLayout.setPadding((int) (10 * displayMetrics.density), 0, (int) (10 * displayMetrics.density), 0);

		// The call order here is the vertical order on screen, so top content sits above the
		// comment section.
		onAddTopContent(scrollLayout);

		addCommentSection(scrollLayout);

		onAddBottomContent(scrollLayout);

		// Order matters: the submit button must exist before addSubmitButton places it. The
		// counter refresh needs commentInput and counterText from addCommentSection.
		createSubmitButton();
		addSubmitButton(scrollLayout);
		updateCounter();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super runs first for every result, before the close check.
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen started with request code 1 that returns result 1 closes this screen too,
		// and its result code is passed on.
		if (requestCode == 1 && resultCode == 1) {
			setResult(resultCode);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// Keeps the draft in the activity's Intent, where addCommentBox reads it back when the
		// views are set up again.
		if (commentInput != null && commentInput.getText() != null) {
			getIntent().putExtra("Comment String", commentInput.getText().toString());
		}
	}

	protected abstract void onAddTopContent(StyledLinearLayout scrollLayout);

	protected abstract void onAddBottomContent(StyledLinearLayout scrollLayout);

	/**
	 * Only creates and tags the submit button; addSubmitButton adds it to the layout.
	 */
	private void createSubmitButton() {

		submitButton = new StandardButton("Submit", this);
		AccountSession.tagView(submitButton, "FeedBackSubmit");
		submitButton.setLabel(getSubmitLabel(), brandId);
		submitButton.setOnClickListener(this);
		AnalyticsTracker.setViewAction(submitButton, "", "Submit");
	}

	protected abstract boolean validateForm();

	private void addSubmitButton(LinearLayout scrollLayout) {
		LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Margins of 5dp, except 10dp on top to separate the button from the content above it.
		submitParams.setMargins((int) (5 * displayMetrics.density), (int) (10 * displayMetrics.density),
				(int) (5 * displayMetrics.density), (int) (5 * displayMetrics.density));
		submitParams.gravity = Gravity.CENTER_HORIZONTAL;
		scrollLayout.addView(submitButton, submitParams);
	}

	private void addCommentSection(LinearLayout scrollLayout) {
		// A HorizontalLayout turned vertical, so the counter stacks above the comment box.
		StyledLinearLayout vertLayout = new HorizontalLayout("vert", brandId, this);
		vertLayout.setOrientation(LinearLayout.VERTICAL);

		// Weight 0: the section takes only its wrapped height and no share of spare space.
		LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);

		wrapperParams.setMargins((int) (5 * displayMetrics.density), 0, (int) (5 * displayMetrics.density),
				(int) (5 * displayMetrics.density));

		scrollLayout.addView(vertLayout, wrapperParams);

		// The counter is added before the box so it appears above it.
		addCounter(vertLayout);
		addCommentBox(vertLayout);
	}

	// The "characters left" counter, styled as "spacer".
	private void addCounter(LinearLayout vertLayout) {
		counterText = new StandardTextView("spacer", brandId, this);
		counterText.setGravity(Gravity.RIGHT);
		counterText.setDefaultText("");
		counterText.setTextSize(10);
		counterText.setFocusable(true);
		counterText.setFocusableInTouchMode(true);

		LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		spacerParams.setMargins(0, 0, (int) (5 * displayMetrics.density), 0);
		vertLayout.addView(counterText, spacerParams);
	}

	private void addCommentBox(LinearLayout vertLayout) {
		// Read once here, but updateCounter calls getMaxLength again on each edit, so an override
		// should return the same value every time.
		int maxLen = getMaxLength();

		StandardTextView commentHint = new StandardTextView("commentHint", brandId, this);
		commentHint.setDefaultText(getString(R.string.feedback_screen_comments));
		vertLayout.addView(commentHint);
		// The hint view is never shown. It only holds the localized text that is copied into the
		// input's hint.
		commentHint.setVisibility(View.GONE);

		commentInput = new StyledEditTextView("comment", this);
		AccountSession.tagView(commentInput, "FeedBackComments");
		commentInput.setHint(commentHint.getText());
		commentInput.setStyleId("comment");
		// Plain text with suggestions off; the multi-line flag plus setSingleLine(false) and four
		// lines make a four-line box.
		commentInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		commentInput.setSingleLine(false);
		commentInput.setLines(4);
		commentInput.setGravity(Gravity.TOP | Gravity.LEFT);

		// Restores a draft saved by onSaveInstanceState. A missing or empty value leaves the box
		// blank.
		if (getIntent().getExtras() != null) {
			if (!StringUtils.isEmpty(getIntent().getExtras().getString("Comment String"))) {
				commentInput.setText(getIntent().getExtras().getString("Comment String"));
			}
		}

		// -1 means no limit. Otherwise typing or pasting past maxLen characters is cut off, and
		// this replaces any earlier filters.
		if (maxLen > -1) {
			// With maxLen 0 nothing can be typed at all, and the counter shows "0 characters left
			// (max)".
			commentInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
		}

		// The listener is attached after the draft is restored, so restoring does not trigger
		// afterTextChanged. buildContent refreshes the counter once itself.
		commentInput.addTextChangedListener(this);
		vertLayout.addView(ViewFactory.wrapInTextInputLayout(commentInput, this, null));

	}

	@Override
	protected boolean handleViewClick(View target) {
		if (target == submitButton) {
			// Submit clicks go to the subclass, and its return value becomes the click result.
			return handleSubmit();
		}

		// Any other view goes to the parent's click handling.
		return super.handleViewClick(target);
	}

	protected abstract boolean handleSubmit();

	/**
	 * Left empty; every form view is created in buildContent.
	 */
	@Override
	protected void onViewsCreated(Bundle savedInstanceState) {
	}

	/**
	 * Needs commentInput and counterText set, so it must not run before addCommentSection.
	 */
	private void updateCounter() {
		String message = "";
		if (getMaxLength() > -1) {
			// With a limit of 500 and 120 characters typed, this shows "380 characters left
			// (max)".
			message = (getMaxLength() - commentInput.getText().length()) + " characters left (max)";
		} else {
			// With no limit the counter is hidden and its text stays empty.
			counterText.setVisibility(View.GONE);
		}
		counterText.setDefaultText(message);
	}

	/**
	 * Default is no limit. An override returning 0 or more enables both the length filter and the
	 * counter.
	 */
	protected int getMaxLength() {
		// Any negative value counts as no limit, since the checks test for greater than -1.
		return -1;
	}

	protected abstract CharSequence getSubmitLabel();

	@Override
	public abstract String getStyleId();

	@Override
	public boolean isFinishingAllowed() {
		// Delegates entirely to hasUnsentComment, so an empty box makes this false.
		return hasUnsentComment();
	}

	/**
	 * Finishing is allowed only when online, the comment has at least one character, and no submit
	 * is in progress.
	 */
	private boolean hasUnsentComment() {
		// "Hi" typed online with no submit running gives true; the same text offline, or an empty
		// box, gives false.
		if (GeneralUtils.isOffline() || commentInput == null || commentInput.getText() == null
				|| commentInput.getText().length() <= 0 || submitInProgress) {
			return false;
		}

		return true;
	}

	/**
	 * Only afterTextChanged does work; this and onTextChanged are empty to satisfy TextWatcher.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit refreshes the remaining-characters counter.
		updateCounter();
	}
}
