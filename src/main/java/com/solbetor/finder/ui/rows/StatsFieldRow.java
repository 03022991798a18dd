/*
 * Shows one name and value pair of a stats group inside a styled vertical container. The container
 * holds a separator, a horizontal line with the title and the value, and a second separator below.
 * bind takes the field at a given position in a Row. It shows the lower separator only when that
 * field is the group's last one.
 */
package com.solbetor.finder.ui.rows;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.MickeyMart.finder.R;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.entities.rewards.Field;
import com.solbetor.finder.entities.rewards.Row;
import com.solbetor.finder.ui.HorizontalLayout;
import com.solbetor.finder.ui.StandardTextView;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.ViewFactory;

import com.solbetor.finder.helpers.ImageSpec;

public class StatsFieldRow extends HorizontalLayout {

	private final HorizontalLayout container;
	private final StandardTextView titleView;
	private final StandardTextView valueView;
	private final View separatorView;

	public StatsFieldRow(int index, Context context) {
		super("", index, context);

		// Padding is given in dp and scaled to pixels by the display density; for example, 10 dp
		// at density 2 becomes 20 px.
		double scale = ViewFactory.getDisplayDensity(context);
		setPadding((int) (10.d * scale), 0, (int) (10.d * scale), 0);
		StyledViewObjects.StyledViewStyler.applyStyleForIndex(this, index);

		this.container = new HorizontalLayout("StatsScreen.ChildView", index, context);
		container.setOrientation(VERTICAL);
		container.setBackgroundImage(AppSettings.statsChildBackground, R.drawable.stats_container_reference, context, "StatsScreenGroupChildBack");
		this.addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// This adds a separator to the container above the title line; setAsLastRow only shows or
		// hides the second separator, created below.
		createSeparator(index, context);

		HorizontalLayout titleContainer = ViewFactory.createLayout(true, ".Horiz", index, container, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.f), Gravity.CENTER_VERTICAL, context);

		this.titleView = ViewFactory.createTextView("", ".Title", index, titleContainer, context);
		// With zero widths, weights 3 and 1 split the line so the title takes three quarters of
		// the width and the value one quarter.
		titleView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3.f));
		titleView.setPadding((int) (10.d * scale), 0, 0, 0);
		titleView.setTextSize(14.f);

		this.valueView = ViewFactory.createTextView("", ".Value", index, titleContainer, context);
		valueView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.f));
		valueView.setGravity(Gravity.CENTER);
		valueView.setTextSize(24.f);

		this.separatorView = createSeparator(index, context);
		separatorView.setVisibility(View.GONE);
	}

	/**
	 * This reads the container field, so it can only run after the constructor has assigned it.
	 * The separator's height is the intrinsic height of the image that the style spec sets, and
	 * FIT_XY stretches the image across the width.
	 */
	private View createSeparator(int index, Context context) {
		StyledViewObjects.StyledImageView seperator = new StyledViewObjects.StyledImageView(".Seperator", index, context);
		container.addView(seperator);
		StyledViewObjects.StyledViewStyler.applyStyleSpec(seperator, new ImageSpec(AppSettings.statsSeparator, -1, "StatsSeperator"));
		seperator.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, seperator.getDrawable()
				.getIntrinsicHeight(), 0.f));
		seperator.setScaleType(ImageView.ScaleType.FIT_XY);
		return seperator;
	}

	public void bind(Row row, int position) {
		// Each entry used here is cast to Field, so every position passed to bind must hold a
		// Field.
		Field field = (Field) row.getFields().get(position);

		setTitle(field.getName());
		setValue(field.getValue());

		// with a footer, the last field row is the one before it
		int numRows = row.getFields().size() - 1;
		// Example: five fields with no footer make numRows 4, so position 4 is last; with a
		// footer, position 3 is last.
		setAsLastRow(position == (StringUtils.isEmpty(row.getFooter()) ? numRows : numRows - 1));
	}

	public void setTitle(String title) {
		titleView.setDefaultText(title);
	}

	public void setValue(String value) {
		valueView.setDefaultText(value);
	}

	public void setAsLastRow(boolean isLast) {
		if (isLast) {
			separatorView.setVisibility(View.VISIBLE);
		}
		else {
			separatorView.setVisibility(View.GONE);
		}
	}
}
