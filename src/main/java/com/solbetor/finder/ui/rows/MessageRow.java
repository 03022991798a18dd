/*
 * Builds one list row for a message: an icon, the message body and a selection check box, placed
 * left to right. The adapter calls bind for each message. bind sets the icon from a type-keyed
 * cache shared by all rows, applies an opened or unopened style, and checks the box when the
 * message id is in the selection map. Clicks on the row go to the row listener. Clicks on the box
 * report the row's last bound position to the adapter as a select or deselect.
 */
package com.solbetor.finder.ui.rows;

import StyledViewObjects.StyledCheckBox;
import StyledViewObjects.StyledViewStyler;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.MickeyMart.finder.R;
import com.solbetor.finder.entities.messages.Message;
import com.solbetor.finder.entities.styledviewdata.StyledView;
import com.solbetor.finder.listeners.MessageListListener;
import com.solbetor.finder.ui.HorizontalLayout;
import com.solbetor.finder.ui.StandardTextView;
import com.solbetor.finder.ui.lists.adapters.MessageListAdapter;
import com.solbetor.finder.util.SystemUtils;
import com.solbetor.finder.util.ViewFactory;

import java.util.Map;

public class MessageRow extends HorizontalLayout implements View.OnClickListener {

	/**
	 * Shared by every row and keyed by message type; it is filled once, on the first bind, from
	 * whichever Resources that bind supplies.
	 */
	private static SparseArray<Drawable> icons;

	private final Context context;
	private final StandardTextView bodyText;
	private final StyledCheckBox checkBox;
	private final ImageView icon;
	private final float density;

	private MessageListAdapter selectionListener;
	private Message message;
	private MessageListListener rowListener;
	private int position;

	public MessageRow(final Context context, final MessageListAdapter selectionListener, final MessageListListener rowListener) {
		super("", -1, context);
		this.context = context;

		// The context must be an Activity or the cast below throws; density is read here because
		// setup() scales its padding by it.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;

		this.selectionListener = selectionListener;
		this.rowListener = rowListener;

		setup();

		// The icon is added before the check box, so the icon sits at the left end of the row and
		// the box at the right.
		icon = createIcon();
		bodyText = createBodyText();
		checkBox = createCheckBox();
	}

	private ImageView createIcon() {
		ImageView icon = new ImageView(context);
		// Weight 0 keeps the icon at its own width, while the body text's weight 1 takes the
		// remaining space.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.f);
		params.rightMargin = ViewFactory.dpToPixels(4.d);
		icon.setLayoutParams(params);

		addView(icon);

		return icon;
	}

	private StandardTextView createBodyText() {
		StandardTextView bodyText = ViewFactory.createTextView("", "MessageList.Label.Message", styleIndex, this, context);
		bodyText.setLayoutParams(new LayoutParams(-1, -2, 1.f));
		// The text wraps up to four lines; with ellipsize cleared, longer text is cut off rather
		// than ending in an ellipsis.
		bodyText.setMaxLines(4);
		bodyText.setPadding(5, 0, 5, 0);
		bodyText.setEllipsize(null);
		bodyText.setFocusable(true);
		return bodyText;
	}

	private StyledCheckBox createCheckBox() {
		final StyledCheckBox checkBox = new StyledCheckBox(context, "MessageList.Switch.Checkbox");
		checkBox.setPadding(0, (int) (5.f * density), 0, (int) (5.f * density));
		checkBox.setDuplicateParentStateEnabled(false);
		this.addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.f));

		setupCheckListener(checkBox);

		return checkBox;
	}

	private void setupCheckListener(final StyledCheckBox checkBox) {
		// The listener is attached only when SystemUtils.isLollipop() returns true.
		if (SystemUtils.isLollipop()) {
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// re-attach the check box once it is unchecked
					if (!isChecked) {
						// Removing and re-adding the box puts it back at the end of the row, where
						// it already sat, and it keeps the layout params set in createCheckBox.
						// This also runs when bind unchecks the box programmatically.
						removeView(checkBox);
						addView(checkBox);
					}
				}
			});
		}
	}

	private void setup() {
		this.setGravity(Gravity.CENTER_VERTICAL);
		// The row's drawable state also reflects its children, so pressing a child can show the
		// row as pressed.
		this.setAddStatesFromChildren(true);
		this.setPropagateState(false);

		setPadding((int) (5.f * density), (int) (15.f * density), (int) (15.f * density), (int) (15.f * density));
	}

	public void bind(Message message, Map<Integer, Boolean> selection, int position) {
		Resources res = getContext().getResources();

		this.position = position;

		setIcon(getIconForType(message.getType(), res));

		setMessage(message);
		this.setOnClickListener(this);
		setBackgroundByStatus(message);

		// The check uses containsKey, so an id mapped to false still counts as checked. setChecked
		// does not fire the click listener, so rebinding never calls select or deselect.
		setChecked(selection.containsKey(message.getId()));
		checkBox.setOnClickListener(this);

	}

	private void setBackgroundByStatus(Message message) {
		// Status 1 picks the unopened style and any other value picks the opened one. If the style
		// is not found, the row keeps whatever style an earlier bind applied.
		if (message.getStatus() == 1) {
			StyledView style = StyledViewStyler.findStyle(this, -1, "MessageList.TableCell.Unopened");

			if (style != null) {
				StyledViewStyler.applyStyle(this, style);
			}
		}
		else {
			StyledView style = StyledViewStyler.findStyle(this, -1, "MessageList.TableCell.Opened");

			if (style != null) {
				StyledViewStyler.applyStyle(this, style);
			}
		}
	}

	private Drawable getIconForType(int type, Resources res) {
		loadIcons(res);

		Drawable icon = icons.get(type);

		// Example: type 7 has no entry, so the row falls back to the message icon stored under 3.
		if (icon == null) {
			icon = icons.get(3);
		}

		return icon;
	}

	private void loadIcons(Resources res) {

		if (icons == null) {
			icons = new SparseArray<Drawable>();
			icons.put(1, res.getDrawable(R.drawable.message_icon_coupons));
			icons.put(2, res.getDrawable(R.drawable.message_icon_deals));
			icons.put(3, res.getDrawable(R.drawable.message_icon_message));
		}

	}

	public void setIcon(Drawable drawable) {
		icon.setImageDrawable(drawable);
	}

	public void setMessage(Message message) {
		this.message = message;
		bodyText.setDefaultText(message.getBody());

	}

	public Message getMessage() {
		return message;
	}

	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	@Override
	public void onClick(View v) {
		if (v == this) {
			rowListener.onMessageClicked(this);
		}
		else if (v == checkBox) {
			// CompoundButton toggles itself before calling click listeners, so this is the state
			// after the tap. True selects and false deselects, both using the position from the
			// last bind.
			boolean checked = ((CheckBox) v).isChecked();
			if (checked) {
				selectionListener.select(position, true);
			}
			else {
				selectionListener.deselect(position);
			}
		}
	}

}
