/*
 * Turns an object's fields into a name-to-text map by reflection, joining list values with the
 * given separator and skipping null fields.
 */
package com.solbetor.finder.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DictionaryUtils
{
	public static Map<String, String> toStringMap(Object params, String separator)
	{
		Map<String, String> map = new HashMap<>();

		Class<?> ref = params.getClass();

		// Only fields declared on the runtime class itself are read, not inherited ones;
		// setAccessible lets private fields be read too.
		for (Field field : ref.getDeclaredFields())
		{
			field.setAccessible(true);

			try
			{
				Object value = field.get(params);

				if (value != null)
				{
					if (value instanceof List)
					{
						map.put(field.getName(), CollectionUtils.join((List<?>) value, separator));
					}
					else
					{
						map.put(field.getName(), String.valueOf(field.get(params)));
					}
				}
			}
			catch (IllegalAccessException ex)
			{
				// A field that still can't be read is logged and left out, so the returned map may
				// be partial.
				Logger.logException("DictionaryUtils", ex);
			}
		}

		return map;
	}
}
