package com.solbetor.finder.alerts.common;

import android.content.Context;
import android.widget.Toast;

import com.solbetor.finder.entities.styledviewdata.Data;
import com.solbetor.finder.entities.styledviewdata.MobileAppConfiguration;
import com.solbetor.finder.entities.styledviewdata.StyledLabel;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.ui2.DialogFactory;
import com.solbetor.finder.util.ViewFactory;

import java.util.List;

/**
 * Short messages for the user, given either as text or as the key of a configured string.
 */
public final class AlertHelper
{
	/**
	 * Shows the string stored under key in the given string configurations in a dismiss dialog.
	 * A key that is not found is shown as it is.
	 */
	public static void showMessage(StandardActivity activity, String key, List<MobileAppConfiguration> strings)
	{
		DialogFactory.createDismissDialog(findText(key, strings), activity);
	}

	/**
	 * A configured label under the key shows its text; anything else is shown as given, so server
	 * messages pass through unchanged. Duration is Toast.LENGTH_SHORT or LENGTH_LONG.
	 */
	public static void showToast(Context context, String keyOrText, int duration)
	{
		Toast.makeText(context, keyOrText != null ? ViewFactory.getFormattedString(keyOrText) : null, duration).show();
	}

	private static String findText(String key, List<MobileAppConfiguration> strings)
	{
		if (strings != null)
		{
			for (MobileAppConfiguration configuration : strings)
			{
				if (configuration == null || configuration.getData() == null)
				{
					continue;
				}
				for (Data data : configuration.getData())
				{
					if (data.getKeys() != null && data.getKeys().contains(key) && data.getValue() != null)
					{
						Object value = data.getValue();
						return value instanceof StyledLabel ? ((StyledLabel) value).getText() : String.valueOf(value);
					}
				}
			}
		}
		return key;
	}
}
