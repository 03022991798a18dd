/*
 * Displays the header of a collapsible stats group: a title that fills the width and an arrow at
 * the end, styled as closed at first. bind syncs the open flag with the caller's state. expand and
 * collapse switch the arrow's style id and restyle the header.
 */
package com.solbetor.finder.ui.rows;

import StyledViewObjects.StyledImageView;
import StyledViewObjects.StyledViewStyler;

import android.content.Context;
import android.view.Gravity;

import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.entities.rewards.Row;
import com.solbetor.finder.ui.HorizontalLayout;
import com.solbetor.finder.ui.StandardTextView;
import com.solbetor.finder.util.ViewFactory;

public class StatsGroupRow extends HorizontalLayout {

	private boolean open = false;
	private StandardTextView titleView;
	private HorizontalLayout header;
	private StyledImageView arrow;
	private double scale;

	public StatsGroupRow(int position, Context context) {
		super("", position, context);
		this.scale = ViewFactory.getDisplayDensity(context);

		// The header is inset 10 dp at the sides and 20 dp at the top, and padded 20 dp inside on
		// both sides.
		header = ViewFactory.createLayout(true, "StatsScreen.GroupClosed", position, this,
				new LayoutParams(-1, -2), Gravity.CENTER_VERTICAL, context);
		((LayoutParams) header.getLayoutParams()).setMargins((int) (10.d * scale), (int) (20.d * scale), (int) (10.d * scale), 0);
		header.setPadding((int) (20.d * scale), 0, (int) (20.d * scale), 0);

		titleView = ViewFactory.createTextView("", "title", position, header, context);
		titleView.setLayoutParams(new LayoutParams(-1, -2, 1.f));

		arrow = ViewFactory.createImageView(header, ".Arrow", AppSettings.statsArrow, -1, position, context);
		arrow.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.f));

		StyledViewStyler.applyStyleForIndex(this, position);
	}

	public void bind(Row row, boolean open) {
		// Only a change of state restyles the header, so rebinding with the same state skips the
		// refresh. Because open starts false, a closed first bind keeps the constructor's closed
		// styling.
		if (isOpen() != open) {
			if (open) {
				expand();
			}
			else {
				collapse();
			}
		}

		setTitle(row.getTitle());
	}

	public void setTitle(String title) {
		titleView.setDefaultText(title);
	}

	public void collapse() {
		setOpen(false);
		arrow.setStyleId(".Arrow");
		StyledViewStyler.refreshStyle(header, styleIndex);
	}

	public void expand() {
		setOpen(true);
		arrow.setStyleId(".ArrowOpen");
		StyledViewStyler.refreshStyle(header, styleIndex);
	}

	public boolean isOpen() {
		return open;
	}

	private void setOpen(boolean open) {
		this.open = open;
	}
}
