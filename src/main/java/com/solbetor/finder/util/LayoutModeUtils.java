/*
 * Returns layout mode 1 when the configured preference is 3; otherwise 3 in landscape with at
 * least five items, else 2 (landscape with four gives 2).
 */
package com.solbetor.finder.util;

import android.content.Context;
import android.content.res.Configuration;

import com.solbetor.finder.application.GBApplication;

public abstract class LayoutModeUtils
{
	public static int chooseLayoutMode(int count, Context context)
	{
		if (GBApplication.getInstance().getConfig().getLayoutPreference() == 3)
		{
			return 1;
		}

		boolean isPortrait = ScreenUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT;

		return (!isPortrait && count >= 5) ? 3 : 2;
	}
}
