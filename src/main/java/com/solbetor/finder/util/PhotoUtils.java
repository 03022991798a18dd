/*
 * Loads photos as memory-limited, upright bitmaps, reads cached photos, and gates camera use on
 * the runtime permission. loadScaledBitmap decodes through decodeUri, which reads the bounds first
 * and then decodes with a power-of-two sample size from calculateSampleSize; it then reads the
 * rotation from the media store and passes it with a scale factor to BitmapScaler. Cached files go
 * through decodeFilePath, which samples the same way and rotates by the EXIF tag.
 * requestCameraPermission records in Preferences that the permission was asked for, and
 * promptIfNeeded later reads that flag to decide whether to show the settings prompt.
 */
package com.solbetor.finder.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.ui.DialogFactory;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class PhotoUtils
{
	/**
	 * Maps integer format codes to display names; a lookup with an unknown code returns null from
	 * ImmutableMap.get.
	 */
	public static final com.google.common.collect.ImmutableMap<Integer, String> BARCODE_FORMATS = com.google.common.collect.ImmutableMap.<Integer, String>builder()
			.put(1, "CODE_128")
			.put(2, "CODE_139")
			.put(8, "CODABAR")
			.put(16, "DATA_MATRIX")
			.put(32, "EAN_13")
			.put(64, "EAN_8")
			.put(128, "ITF")
			.put(256, "QR_CODE")
			.put(512, "UPC_A")
			.put(1024, "UPC_E")
			.put(2048, "PDF417")
			.put(3, "ISBN")
			.put(5, "PRODUCT")
			.put(6, "SMS")
			.put(7, "TEXT")
			.put(9, "WIFI")
			.put(10, "GEO")
			.put(11, "CALENDAR_EVENT")
			.put(12, "DRIVER_LICENSE")
			.put(200, "OpenStoreManualUserInput")
			.build();

	/**
	 * Returns null when the image can't be decoded. The target size is taken as upright: for a
	 * photo rotated 90 or 270 degrees, width and height are swapped before the scale factor is
	 * computed, e.g. 400x300 becomes 300x400.
	 */
	public static Bitmap loadScaledBitmap(Intent data, int resultWidth, int resultHeight, Activity activity)
	{
		Bitmap loadedImage = null;
		Bitmap scaledBitmap;
		int orientation;
		float ssf;

		Uri imageUri = data.getData();

		loadedImage = decodeUri(imageUri, activity);

		if (loadedImage == null)
		{
			return null;
		}

		orientation = getExifOrientation(imageUri, activity);
		if (orientation == 90 || orientation == 270)
		{
			int dummy = resultHeight;
			resultHeight = resultWidth;
			resultWidth = dummy;
		}

		// Non-positive target dimensions skip the factor calculation and use 1.0.
		if (resultHeight > 0 && resultWidth > 0)
		{
			ssf = BitmapScaler.calculateScaleFactor(loadedImage, resultWidth, resultHeight);
		}
		else
		{
			ssf = 1.0f;
		}

		// Capped at 1.0 so the factor passed on never asks for enlargement, e.g. 1.5 becomes 1.0.
		ssf = ssf > 1.0f ? 1.0f : ssf;

		scaledBitmap = BitmapScaler.scaleBitmap(loadedImage, orientation, ssf);

		return scaledBitmap;
	}

	/**
	 * Decodes the image behind a content URI in two passes on the same descriptor: first only the
	 * bounds, then the pixels at the computed sample size. Returns null when the file is missing,
	 * an I/O error occurs or a null pointer is hit; in the null case the crash log records which
	 * descriptor was null.
	 */
	private static Bitmap decodeUri(Uri selectedImage, Activity activity)
	{
		ParcelFileDescriptor parcelFileDescriptor = null;
		Bitmap rotatedBitmap = null;

		try
		{
			parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(selectedImage, "r");
			FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

			// Decode image size
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds-only pass fills outWidth and outHeight without allocating pixels, and
			// calculateSampleSize needs those values.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

			// The new size we want to scale into
			int size = calculateSampleSize(options);

			// Find the correct scale value. It should be the power of 2.
			options.inSampleSize = size;
			// Must be reset, otherwise the second decode would again return no bitmap.
			options.inJustDecodeBounds = false;
			rotatedBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

			parcelFileDescriptor.close();
		}
		catch (FileNotFoundException e)
		{
			Log.e("FileNotFoundException", Log.getStackTraceString(e));
		}
		catch (IOException e)
		{
			Log.e("IOException", Log.getStackTraceString(e));
		}
		catch (NullPointerException e)
		{
			com.crashlytics.android.Crashlytics.logException(e);

			com.crashlytics.android.Crashlytics.log("Null pointer trying to access " + selectedImage);

			if (parcelFileDescriptor == null)
			{
				com.crashlytics.android.Crashlytics.log("parcelFileDescriptor is null");
			}
			else if (parcelFileDescriptor.getFileDescriptor() == null)
			{
				com.crashlytics.android.Crashlytics.log("fileDescriptor is null");
			}
		}

		return rotatedBitmap;
	}

	/**
	 * Images under 200 px on both sides load at full size (1). Otherwise the size starts at 2 and
	 * doubles while both halved sides divided by it stay above 200, e.g. 2000x2000 has halves of
	 * 1000: 1000/2=500 and 1000/4=250 pass, 1000/8=125 stops, giving 8; 1000x800 stays at 2
	 * because 400/2 is not above 200.
	 */
	private static int calculateSampleSize(BitmapFactory.Options options)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height >= 200 || width >= 200)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Start at 2 and double while both halved dimensions divided by it stay above 200.
			inSampleSize = 2;
			while (((halfHeight / inSampleSize) > 200)
					&& ((halfWidth / inSampleSize) > 200))
			{
				inSampleSize *= 2;
			}
		}

		Log.d("SampleSize", String.format("h:%d, w:%d, ss:%d", height, width, inSampleSize));
		return inSampleSize;
	}

	/**
	 * Looks for an exact file name match in the external cache directory and decodes the first
	 * match; returns null when there is no cache directory or no such file.
	 */
	public static Bitmap findCachedPhoto(Context context, String fileName, int imageWidth, int imageHeight)
	{
		Optional<File> cacheDirOpt = Optional.fromNullable(context.getExternalCacheDir());
		Optional<File> photoDirOpt = Optional.absent();
		if (cacheDirOpt.isPresent())
		{
			photoDirOpt = Optional.of(new File(cacheDirOpt.get().toString()));
		}
		if (photoDirOpt.isPresent())
		{
			for (File file : photoDirOpt.get().listFiles())
			{
				if (file.getName().equals(fileName))
				{
					return decodeFilePath(file.getAbsolutePath());
				}
			}
		}

		return null;
	}

	/**
	 * Same two-pass sampled decode as decodeUri but from a path, followed by EXIF-based rotation.
	 */
	private static Bitmap decodeFilePath(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = calculateSampleSize(options);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);

		return correctOrientation(path, bitmap);
	}

	/**
	 * If the EXIF data can't be read, orientation stays -1, which maps to no rotation.
	 */
	private static Bitmap correctOrientation(String requestPhotoPath, Bitmap bitmap)
	{
		int orientation = -1;
		try
		{
			ExifInterface ei = new ExifInterface(requestPhotoPath);
			orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		catch (IOException e)
		{
			Log.e("Photo", "IOException when opening file" + e.getMessage());
		}
		return getRotationForOrientation(orientation, bitmap);
	}

	/**
	 * Only the three rotation tags give a nonzero angle; normal, undefined and mirrored tags leave
	 * the bitmap as it is.
	 */
	private static Bitmap getRotationForOrientation(int orientation, Bitmap bitmap)
	{
		int rotate = 0;
		switch (orientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			default:
				break;
		}
		return rotateBitmap(rotate, bitmap);
	}

	private static Bitmap rotateBitmap(int rotate, Bitmap bitmap)
	{
		// An angle of zero returns the original bitmap rather than a copy; otherwise a new
		// filtered, rotated bitmap is made, e.g. 90 turns a 400x300 image into 300x400.
		if (rotate > 0)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	/**
	 * Reads the media store orientation column for the URI, in degrees, which loadScaledBitmap
	 * compares against 90 and 270. Returns 0 when the query gives no cursor or no rows, and closes
	 * any cursor it gets.
	 */
	public static int getExifOrientation(Uri photoUri, Activity activity)
	{
		String[] projection =
		{
			MediaStore.Images.ImageColumns.ORIENTATION
		};
		Cursor cursor =
				activity.getContentResolver().query(photoUri, projection, null, null, null);
		if (cursor == null)
		{
			return 0;
		}
		try
		{
			if (cursor.moveToFirst())
			{
				return cursor.getInt(0);
			}

			return 0;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Returns true only when the camera permission is already held. Otherwise it marks in
	 * preferences that the permission was requested, asks for it with request code 6 (at once, or
	 * after the user accepts a non-cancelable rationale dialog) and returns false; the caller
	 * learns the outcome through the activity's permission result.
	 */
	public static boolean requestCameraPermission(final StandardActivity activity, int photoSource)
	{
		final Preferences preferences = activity.getAppPreferences();
		if (!PermissionUtils.hasCameraPermission(activity))
		{
			if (PermissionUtils.shouldShowCameraPermissionRationale(activity))
			{
				MaterialDialog dialog = DialogFactory.createNonCancelableDialog(DialogFactory.getMessage(getPermissionRationale(photoSource)),
						activity);
				dialog.getBuilder().onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
					{
						if (preferences != null)
						{
							preferences.setCameraPermissionRequested(true);
						}
						ActivityCompat.requestPermissions(activity, new String[]
						{
								Manifest.permission.CAMERA
						}, 6);
					}
				});
				dialog.show();
				// False is returned before the user answers; the request is made only when the
				// positive button is tapped.
				return false;
			}
			if (preferences != null)
			{
				preferences.setCameraPermissionRequested(true);
			}
			ActivityCompat.requestPermissions(activity, new String[]
			{
					Manifest.permission.CAMERA
			}, 6);
			return false;
		}
		return true;
	}

	/**
	 * Source 8 selects the check-in rationale text key; every other source gets the general one.
	 */
	private static String getPermissionRationale(int photoSource)
	{
		switch (photoSource)
		{
			case 8:
				return "CheckinCameraPermissionRationale";
			default:
				return "CameraPermissionRationale";
		}
	}

	/**
	 * Shows the settings prompt only after a camera request was recorded and the rationale check
	 * says not to show the rationale.
	 */
	public static void promptIfNeeded(StandardActivity activity)
	{
		Preferences preferences = activity.getAppPreferences();
		if (preferences != null && preferences.isCameraPermissionRequested() && !PermissionUtils.shouldShowCameraPermissionRationale(activity))
		{
			activity.showPermissionSettingsPrompt();
		}
	}
}
