/*
 * Hides the soft keyboard, either for an activity's focused view or for a given window token. The
 * first overload finds the token and hands it to the second.
 */
package com.solbetor.finder.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class KeyboardUtils
{
	/**
	 * Hides the keyboard of the focused view. Without a focused view nothing happens.
	 */
	public static void hideKeyboard(Activity activity)
	{
		View focused = activity.getCurrentFocus();
		if (focused != null)
		{
			hideKeyboard(activity, focused.getWindowToken());
		}
	}

	public static void hideKeyboard(Activity activity, IBinder windowToken)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A null token or a missing input method service makes this a no-op rather than an error.
		if (imm != null && windowToken != null)
		{
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
	}
}
