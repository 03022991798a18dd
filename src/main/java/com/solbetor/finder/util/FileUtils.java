/*
 * File helpers for listing names in a directory that contain a substring, deleting without raising
 * errors, and getting a named file in the app's external cache directory, creating it if needed.
 */
package com.solbetor.finder.util;

import android.content.Context;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class FileUtils
{
	public static List<String> findFileNames(File dir, String query)
	{
		List<String> fileNames = new ArrayList<>();

		// A null or missing directory or an empty query gives an empty list rather than an error.
		if (dir != null && dir.exists() && !StringUtils.isEmpty(query))
		{
			File[] files = dir.listFiles();

			if (!ArrayUtils.isEmpty(files))
			{
				for (File file : files)
				{
					// Matching is a case-sensitive substring test on the name only, e.g. query
					// "img" matches "my_img.png".
					if (file != null && file.getPath() != null && file.getName().contains(query))
					{
						fileNames.add(file.getName());
					}
				}
			}
		}

		return fileNames;
	}

	public static void deleteQuietly(File file)
	{
		try
		{
			// Any IOException from the delete is swallowed, so callers can't tell whether the file
			// is gone.
			org.apache.commons.io.FileUtils.forceDelete(file);
		}
		catch (IOException e)
		{
		}
	}

	public static Optional<File> getCacheFile(Context context, String fileName)
	{
		File file = null;

		try
		{
			file = new File(context.getExternalCacheDir(), fileName);
			// Creates an empty file when none exists; if creation throws, the Optional still holds
			// the File object, so presence doesn't prove the file exists on disk.
			if (!file.isFile())
			{
				file.createNewFile();
			}
		}
		catch (IOException ex)
		{
			Logger.logErrorWithCause("FileUTils", ex.getMessage(), ex);
		}

		return Optional.fromNullable(file);
	}
}
