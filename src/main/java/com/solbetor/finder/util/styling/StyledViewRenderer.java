/*
 * Builds a StateListDrawable of solid colours from the background StateColor of a StyledView.
 */
package com.solbetor.finder.util.styling;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.solbetor.finder.entities.styledviewdata.StateColor;
import com.solbetor.finder.entities.styledviewdata.StyledView;

/**
 * Turns a configured style into the drawables a view shows.
 */
public final class StyledViewRenderer
{
	private StyledViewRenderer()
	{
	}

	/**
	 * The background of the style: its normal colour, and its pressed colour while pressed or
	 * selected. Returns null when the style has no background colour. The context may be null.
	 */
	public static Drawable createDrawable(StyledView style, Context context)
	{
		// style must not be null. Only its background colour is read.
		StateColor background = style.getBackgroundColor();

		if (background == null)
		{
			return null;
		}

		// StateListDrawable uses the first entry whose states match. The empty set matches
		// everything, so it must come last; added earlier, it would hide the pressed colour.
		StateListDrawable drawable = new StateListDrawable();
		// A view that is both pressed and selected matches this entry first. Both entries use
		// getPressed, so it looks the same either way.
		drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(background.getPressed()));
		drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(background.getPressed()));
		drawable.addState(new int[]{}, new ColorDrawable(background.getNormal()));

		return drawable;
	}
}
