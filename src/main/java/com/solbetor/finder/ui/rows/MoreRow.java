/*
 * Makes one tappable, labelled button for the more screen and sends its taps to a MoreRowListener.
 * setAction stores an action type and value, and onClick chooses the listener call from that type.
 */
package com.solbetor.finder.ui.rows;

import StyledViewObjects.StyledRelativeLayout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.solbetor.finder.entities.unsorted.WebViewDescription;
import com.solbetor.finder.listeners.MoreRowListener;
import com.solbetor.finder.ui.StandardTextView;
import com.solbetor.finder.util.ViewFactory;

/**
 * Used for the more screen, each 'button' is a MoreRow.
 */
public class MoreRow extends StyledRelativeLayout implements View.OnClickListener {

	public static final WebViewDescription defaultDescription = null;
	private final MoreRowListener listener;
	/**
	 * With these defaults, a row that was never configured reports a row action with -2000.
	 */
	private int actionType = 1;
	private int actionValue = -2000;
	private WebViewDescription description;
	private StandardTextView label;

	public MoreRow(int position, MoreRowListener listener, Context context) {
		super("MoreScreen.Row", position, context);
		this.listener = listener;

		configure();
		initViews();
	}

	private void configure() {
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOnClickListener(this);
	}

	private void initViews() {
		label = createLabel();
	}

	private StandardTextView createLabel() {
		StandardTextView label = ViewFactory.createTextView("_Unstyled", ".TextView", styleIndex, this, getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
		label.setGravity(Gravity.CENTER);
		label.setLayoutParams(params);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		label.setTypeface(Typeface.DEFAULT_BOLD);
		return label;
	}

	@Override
	public void onClick(View v) {
		if (v == this) {
			// Type 1 passes the stored int value, type 2 passes the web view description and type
			// 3 signals done. Any other type ignores the tap.
			switch (actionType) {
				case 1:
					listener.onRowAction(actionValue);
					break;
				case 2:
					listener.onWebViewAction(description);
					break;
				case 3:
					listener.onDoneAction();
					break;
			}
		}
	}

	/**
	 * This overload uses defaultDescription, which is null, so a type 2 action set through it
	 * passes null to onWebViewAction.
	 */
	public void setAction(int action, int url) {
		setAction(action, url, defaultDescription);
	}

	public void setAction(int action, int url, WebViewDescription description) {

		this.actionType = action;
		this.actionValue = url;
		this.description = description;

	}

	public void setText(String text) {
		label.setDefaultText(text);
	}
}
