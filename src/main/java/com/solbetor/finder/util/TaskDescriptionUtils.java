/*
 * Sets the activity's entry in the recent-apps list to the app label, the given icon and the given
 * colour, and does nothing when SystemUtils.isAboveKitKat is false.
 */
package com.solbetor.finder.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.os.Build;

public final class TaskDescriptionUtils
{
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void setTaskDescription(Bitmap iconBitmap, int colorId, Activity activity)
	{
		if (SystemUtils.isAboveKitKat())
		{
			activity.setTaskDescription(new ActivityManager.TaskDescription(SystemUtils.getAppName(activity), iconBitmap, colorId));
		}
	}
}
