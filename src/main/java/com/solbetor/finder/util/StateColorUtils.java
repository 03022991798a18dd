/*
 * Builds colour-state helpers: a StateColor holding normal and pressed colours, a drawable
 * rendered from a StyledView whose background is that StateColor, and lookups of the accent and
 * pressed-state colours from resources.
 */
package com.solbetor.finder.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.MickeyMart.finder.R;
import com.solbetor.finder.entities.styledviewdata.StateColor;
import com.solbetor.finder.entities.styledviewdata.StyledView;
import com.solbetor.finder.util.styling.StyledViewRenderer;

public final class StateColorUtils
{
	/**
	 * Both arguments are resolved colour ints, such as the values returned by getAccentColor and
	 * getPressedStateColor, not resource ids.
	 */
	public static Drawable createStateDrawable(int normalColor, int pressedColor)
	{
		StateColor stateColor = createStateColor(normalColor, pressedColor);
		StyledView selectionStyledView = new StyledView();
		selectionStyledView.setBackgroundColor(stateColor);

		return StyledViewRenderer.createDrawable(selectionStyledView, null);
	}

	public static StateColor createStateColor(int normalColor, int pressedColor)
	{
		StateColor stateColor = new StateColor();
		stateColor.setNormal(normalColor);
		stateColor.setPressed(pressedColor);

		return stateColor;
	}

	public static int getAccentColor(Context context)
	{
		return context.getResources().getColor(R.color.colorAccent);
	}

	public static int getPressedStateColor(Context context)
	{
		return context.getResources().getColor(R.color.compoundButtonPressedStateColor);
	}
}
