/*
 * The create methods build a view and attach it through addToParent; the image, button and divider
 * factories add the view to its parent before resolving and applying their style. Labels and
 * styles come from findLabel, which reads the application preferences for a brand, with -1 for the
 * default brand. Tinted bitmaps live in one static map shared by all callers and locked for each
 * read and write. The build flags come from the installed application info and from which classes
 * are on the classpath.
 */
package com.solbetor.finder.util;

import StyledViewObjects.StyledButtonView;
import StyledViewObjects.StyledImageView;
import StyledViewObjects.StyledViewStyler;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.styledviewdata.StyledDivider;
import com.solbetor.finder.entities.styledviewdata.StyledLabel;
import com.solbetor.finder.entities.styledviewdata.StyledView;
import com.solbetor.finder.helpers.ImageSpec;
import com.solbetor.finder.ui.DividerView;
import com.solbetor.finder.ui.HorizontalLayout;
import com.solbetor.finder.ui.StandardTextView;
import com.solbetor.finder.ui.WebImageView;

import java.io.InputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Creates the styled views of the screens, reads labels and styles from the configuration, and
 * answers the build and screen questions the views depend on.
 */
public final class ViewFactory
{
	/**
	 * Bitmaps made by createTintedBitmap, by cache key.
	 */
	private static final Map<String, Bitmap> tintedBitmaps = new HashMap<String, Bitmap>();

	/**
	 * The constructor is private, so the class is used only through its static methods.
	 */
	private ViewFactory()
	{
	}

	//region Build flags

	/**
	 * A debuggable build.
	 */
	public static boolean isDebugMode()
	{
		// The flag mirrors the manifest's debuggable attribute of the installed package rather
		// than a compile-time constant.
		return (GBApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Logging is on when the "Finder" tag is loggable at debug level.
	 */
	public static boolean isLoggingEnabled()
	{
		// isLoggable reads the level set for the tag on the device, so logging can be switched on
		// without a rebuild.
		return Log.isLoggable("Finder", Log.DEBUG);
	}

	/**
	 * A build run by Espresso tests, recognised by the Espresso classes being present.
	 */
	public static boolean isTestBuild()
	{
		try
		{
			// Finding the class is enough; the returned class is discarded.
			Class.forName("android.support.test.espresso.Espresso");
			return true;
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Animated progress is hidden in test builds, where it would keep the UI from ever being idle.
	 */
	public static boolean isProgressHidden()
	{
		return isTestBuild();
	}

	/**
	 * The manual refresh row is offered in debuggable builds.
	 */
	public static boolean isRefreshAllowed()
	{
		return isDebugMode();
	}

	/**
	 * A screen at least 600 dp wide on its shortest side.
	 */
	public static boolean isTabletLayout()
	{
		// smallestScreenWidthDp does not change with rotation, so a device gets the same answer in
		// both orientations.
		return GBApplication.getInstance().getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	//endregion

	//region Layouts and views

	public static HorizontalLayout createLayout(boolean horizontal, String styleId, int styleIndex, ViewGroup parent, Context context)
	{
		// The overloads pass null for missing params and -1 for missing gravity, which the full
		// overload treats as not given.
		return createLayout(horizontal, styleId, styleIndex, parent, null, -1, context);
	}

	public static HorizontalLayout createLayout(boolean horizontal, String styleId, int styleIndex, ViewGroup parent, ViewGroup.LayoutParams params, Context context)
	{
		return createLayout(horizontal, styleId, styleIndex, parent, params, -1, context);
	}

	public static HorizontalLayout createLayout(boolean horizontal, String styleId, int styleIndex, ViewGroup parent, int gravity, Context context)
	{
		return createLayout(horizontal, styleId, styleIndex, parent, null, gravity, context);
	}

	/**
	 * A styled layout added to the parent, with the params when given. A gravity of -1 keeps the
	 * layout's default gravity.
	 */
	public static HorizontalLayout createLayout(boolean horizontal, String styleId, int styleIndex, ViewGroup parent, ViewGroup.LayoutParams params, int gravity, Context context)
	{
		HorizontalLayout layout = new HorizontalLayout(styleId, styleIndex, context);
		// The flag alone sets the orientation; false stacks the children vertically.
		layout.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

		// -1 works as the "no gravity" marker because none of Gravity's constants is negative.
		if (gravity != -1)
		{
			layout.setGravity(gravity);
		}

		addToParent(layout, parent, params);
		return layout;
	}

	/**
	 * A text view showing the label stored under the key, added to the parent.
	 */
	public static StandardTextView createTextView(String key, int styleIndex, ViewGroup parent, Context context)
	{
		// The key serves as the view's style id, and no default text is set here.
		StandardTextView textView = new StandardTextView(key, styleIndex, context);
		addToParent(textView, parent, null);
		return textView;
	}

	public static StandardTextView createTextView(String text, String styleId, int styleIndex, ViewGroup parent, Context context)
	{
		return createTextView(text, styleId, styleIndex, parent, null, context);
	}

	/**
	 * A styled text view added to the parent. A non-empty text is shown in place of the label
	 * stored under the style id; text ending in "_Unstyled" is shown without that ending.
	 */
	public static StandardTextView createTextView(String text, String styleId, int styleIndex, ViewGroup parent, ViewGroup.LayoutParams params, Context context)
	{
		StandardTextView textView = new StandardTextView(styleId, styleIndex, context);

		// The emptiness test runs on the stripped text, so a text that is only "_Unstyled" keeps
		// the stored label; setDefaultText receives the text as given.
		if (!StandardTextView.stripUnstyled(text).toString().isEmpty())
		{
			textView.setDefaultText(text);
		}

		addToParent(textView, parent, params);
		return textView;
	}

	/**
	 * An image view showing the image, tinted by the button style stored under the style id (see
	 * StyledViewStyler.applyStyleSpec), added to the parent.
	 */
	public static StyledImageView createImageView(ViewGroup parent, String styleId, int image, int defaultImage, int styleIndex, Context context)
	{
		StyledImageView imageView = new StyledImageView(styleId, styleIndex, context);
		addToParent(imageView, parent, null);
		// The style id is resolved after the view is added, and the single image becomes a
		// one-layer array in the ImageSpec.
		StyledViewStyler.applyStyleSpec(imageView, new ImageSpec(new int[]{image}, defaultImage, StyledViewStyler.resolveStyleId(imageView, styleId)));
		return imageView;
	}

	/**
	 * A styled button added to the parent, showing the icon layers tinted as createImageView
	 * does, with the brand's label for the style id when there is one. Clicks go to the listener when one is
	 * given.
	 */
	public static StyledButtonView createIconButton(ViewGroup parent, String styleId, int[] icons, int defaultIcon, int styleIndex, View.OnClickListener listener, Context context)
	{
		StyledButtonView button = new StyledButtonView(styleId, context);
		addToParent(button, parent, null);
		button.setLabel("", styleIndex);
		StyledViewStyler.applyStyleSpec(button, new ImageSpec(icons, defaultIcon, StyledViewStyler.resolveStyleId(button, styleId)));

		// Without a listener, the button keeps whatever click handling it already has.
		if (listener != null)
		{
			button.setOnClickListener(listener);
		}

		return button;
	}

	/**
	 * A web image view loading the URL, added to the parent.
	 */
	public static WebImageView addImageView(String url, String styleId, int styleIndex, ViewGroup parent, Activity activity)
	{
		WebImageView imageView = new WebImageView.ImageViewBuilder(activity, url).setStyleId(styleId).build();
		addToParent(imageView, parent, null);
		return imageView;
	}

	/**
	 * A divider drawn from the divider style stored under the style id, thickness dp thick along
	 * the parent. Its tiles, at most maxLineSize pixels long, are fitted once the parent has been
	 * laid out.
	 */
	public static DividerView createDivider(boolean horizontal, String styleId, int thickness, int maxLineSize, final ViewGroup parent, Context context)
	{
		final DividerView divider = new DividerView(context, horizontal);
		// Thickness is converted once: 2 dp at density 3.0 gives 6 pixels, used as the height of a
		// horizontal divider or the width of a vertical one, while MATCH_PARENT spans the other
		// direction.
		int size = dpToPixels(thickness);
		addToParent(divider, parent, horizontal
				? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
				: new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));

		// The style is read for the default brand, and a value that is not a StyledDivider passes
		// null to configure.
		Object style = findLabel(-1, StyledViewStyler.resolveStyleId(divider, styleId));
		divider.configure(0, style instanceof StyledDivider ? (StyledDivider) style : null, maxLineSize);

		// post defers the size read until the parent has been laid out; read now, its width and
		// height would be 0 if it has not been laid out yet. Unlike the other factories, this one
		// requires a non-null parent, because both post and the size reads use it.
		parent.post(new Runnable()
		{
			@Override
			public void run()
			{
				divider.setAvailableSize(parent.getWidth(), parent.getHeight());
			}
		});

		return divider;
	}

	/**
	 * Puts the field in a TextInputLayout, which shows the field's hint as a floating label, with
	 * the style stored under the style id when there is one.
	 */
	public static TextInputLayout wrapInTextInputLayout(EditText field, Context context, String styleId)
	{
		TextInputLayout layout = new TextInputLayout(context);
		// Fresh parameters: a field moved out of an earlier wrapper still holds that frame's.
		layout.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// A null style id skips the lookup, and a value that is not a StyledView leaves the layout
		// unstyled.
		Object style = styleId == null ? null : findLabel(-1, styleId);

		if (style instanceof StyledView)
		{
			StyledViewStyler.applyStyle(layout, (StyledView) style);
		}

		return layout;
	}

	/**
	 * Centres the view across a horizontal run in its LinearLayout.
	 */
	public static void adjustForHorizontal(View view)
	{
		// Other parameter types are left alone, so a view outside a LinearLayout, or not yet added
		// and without params, is unchanged.
		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams)
		{
			((LinearLayout.LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
		}
	}

	/**
	 * Centres the view across a vertical run in its LinearLayout.
	 */
	public static void adjustForVertical(View view)
	{
		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams)
		{
			((LinearLayout.LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
		}
	}

	private static void addToParent(View view, ViewGroup parent, ViewGroup.LayoutParams params)
	{
		// With a parent, given params override the parent's defaults. Without a parent, the params
		// are still attached, so a later addView keeps them. With neither, nothing happens.
		if (parent != null)
		{
			if (params != null)
			{
				parent.addView(view, params);
			}
			else
			{
				parent.addView(view);
			}
		}
		else if (params != null)
		{
			view.setLayoutParams(params);
		}
	}

	//endregion

	//region Values

	/**
	 * Density-independent pixels to pixels on this device, rounded.
	 */
	public static int dpToPixels(double dp)
	{
		// applyDimension multiplies by the density after dp is narrowed to float: 1.5 dp at
		// density 2.0 gives 3, and 0.75 dp at 3.0 gives 2.25, which rounds to 2.
		return (int) Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp,
				GBApplication.getInstance().getResources().getDisplayMetrics()));
	}

	/**
	 * The display's logical density: 1.0 at 160 dpi, 2.0 at 320 dpi.
	 */
	public static float getDisplayDensity(Context context)
	{
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The configuration value stored under the key for the brand (-1 for the default brand): a
	 * StyledView, StyledLabel or other style, or null.
	 */
	public static Object findLabel(int brandId, String key)
	{
		// The preferences are read on every call, so the result follows the stored configuration
		// as it changes.
		return GBApplication.getInstance().getPreferences().getValue(key, brandId);
	}

	/**
	 * The text of the label stored under the key, or the key itself when there is none, formatted
	 * with the arguments when any are given.
	 */
	public static String getFormattedString(String key, Object... args)
	{
		Object label = findLabel(-1, key);
		// When there is no StyledLabel under the key, the key itself is shown rather than nothing.
		String text = label instanceof StyledLabel ? ((StyledLabel) label).getText() : key;

		// Text goes through MessageFormat only when there are arguments, so quotes and braces in
		// plain labels are shown as written.
		if (args != null && args.length > 0)
		{
			text = PluralFormatter.format(text, args);
		}

		return text;
	}

	public static String format(String text, Object[] args)
	{
		// Unlike getFormattedString, this always goes through MessageFormat, so single quotes are
		// consumed even when there are no arguments.
		return PluralFormatter.format(text, args);
	}

	/**
	 * Rounds half up to the given number of decimals. Fixed keeps trailing zeros, so 1.5 with 4
	 * fixed decimals gives "1.5000" and otherwise "1.5".
	 */
	public static String formatDecimal(double value, int decimals, boolean fixed)
	{
		// The pattern grows with the decimals: 2 fixed gives "0.00", 2 optional gives "0.##", and
		// 0 gives "0" with no point.
		StringBuilder pattern = new StringBuilder("0");

		if (decimals > 0)
		{
			pattern.append('.');
		}

		for (int i = 0; i < decimals; i++)
		{
			pattern.append(fixed ? '0' : '#');
		}

		// US symbols keep the decimal separator a dot whatever the device locale, so 1.5 never
		// prints as "1,5".
		DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US));
		// DecimalFormat defaults to HALF_EVEN; with HALF_UP, 0.125 at 2 decimals gives "0.13"
		// instead of "0.12".
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(value);
	}

	//endregion

	//region Bitmaps

	/**
	 * The drawable resource as a bitmap, or null for resource id 0 or below.
	 */
	public static Bitmap loadBitmap(int resourceId, Context context)
	{
		// Ids of 0 or below mean no image, so a 0 layer in createTintedBitmap is skipped without a
		// decode.
		if (resourceId <= 0)
		{
			return null;
		}

		// decodeResource scales the image to the device density and returns null when the resource
		// cannot be decoded as a bitmap.
		return BitmapFactory.decodeResource(context.getResources(), resourceId);
	}

	/**
	 * Decodes the stream scaled to the display's density.
	 */
	public static Bitmap decodeStream(Resources resources, InputStream stream)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With no TypedValue the source is taken as 160 dpi, so at 480 dpi a 100-pixel-wide image
		// decodes 300 pixels wide.
		options.inTargetDensity = resources.getDisplayMetrics().densityDpi;
		return BitmapFactory.decodeResourceStream(resources, null, stream, null, options);
	}

	/**
	 * Draws the drawable layers over each other, layer i tinted with colour i when there is one.
	 * With useCache the result is kept under the cache key and returned by later calls with that
	 * key.
	 *
	 * @throws IllegalStateException when the first layer cannot be decoded
	 */
	public static Bitmap createTintedBitmap(int[] layers, List<Integer> colours, Activity activity, String cacheKey, boolean useCache)
	{
		// The map is locked only for the lookup and for the insert, so drawing runs outside the
		// lock. Two calls that miss the same key each draw, and the last put is kept.
		synchronized (tintedBitmaps)
		{
			if (useCache && tintedBitmaps.containsKey(cacheKey))
			{
				return tintedBitmaps.get(cacheKey);
			}
		}

		// The first layer sets the size of the result, and later layers are scaled to fit it.
		Bitmap base = loadBitmap(layers[0], activity);

		if (base == null)
		{
			throw new IllegalStateException("No bitmap for layer " + layers[0]);
		}

		// ARGB_8888 keeps transparency, so the layers compose over each other.
		Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		for (int i = 0; i < layers.length; i++)
		{
			// Layer 0 reuses the base bitmap instead of decoding it twice, and a later layer that
			// cannot be loaded is skipped.
			Bitmap layer = i == 0 ? base : loadBitmap(layers[i], activity);

			if (layer != null)
			{
				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

				// Colours are matched to layers by index: with three layers and two colours, the
				// third layer is drawn untinted.
				if (colours != null && i < colours.size())
				{
					// SRC_IN keeps the layer's alpha and replaces its colour, so the icon's shape
					// is painted in one flat colour.
					paint.setColorFilter(new PorterDuffColorFilter(colours.get(i), PorterDuff.Mode.SRC_IN));
				}

				// A null source rectangle takes the whole layer and stretches it to the result's
				// bounds.
				canvas.drawBitmap(layer, null, new android.graphics.Rect(0, 0, result.getWidth(), result.getHeight()), paint);
			}
		}

		// A cached bitmap is the same object on every later hit, so callers must not recycle it or
		// draw into it.
		if (useCache)
		{
			synchronized (tintedBitmaps)
			{
				tintedBitmaps.put(cacheKey, result);
			}
		}

		return result;
	}

	//endregion
}
