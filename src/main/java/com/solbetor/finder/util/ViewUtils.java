/*
 * View helpers for measuring, toggling visibility, detaching, slide animations, layout requests
 * and ancestor lookup. Null views are ignored by the visibility, removal, focus and layout
 * helpers, while the measuring and sliding helpers expect a real view. slideOut and slideIn share
 * createVisibilityListener, which uses -1 to mean leave visibility unchanged at that end of the
 * animation.
 */
package com.solbetor.finder.util;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.common.base.Preconditions;

public abstract class ViewUtils
{
	/**
	 * Measures the view with no size limit and returns its height; results above 10000 are
	 * replaced by their upper 16 bits, e.g. 3276800 (50 << 16) becomes 50.
	 */
	public static int measuredHeight(View v)
	{
		v.measure(MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
		int h = v.getMeasuredHeight();

		// oversized measurements are shifted down
		if (h > 10000)
		{
			h = h >> 16;
		}

		return h;
	}

	/**
	 * Same unconstrained measurement for width, with the same shift, e.g. 6553600 becomes 100.
	 */
	public static int measuredWidth(View v)
	{
		v.measure(MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
		int w = v.getMeasuredWidth();

		// oversized measurements are shifted down
		if (w > 10000)
		{
			w = w >> 16;
		}

		return w;
	}

	/**
	 * Sums measuredWidth over each non-null view, so no views or only nulls give 0; each view is
	 * re-measured as a side effect.
	 */
	public static int totalWidth(View... views)
	{
		int width = 0;

		if (views != null && views.length >= 1)
		{
			for (View view : views)
			{
				if (view != null)
				{
					width += measuredWidth(view);
				}
			}
		}

		return width;
	}

	/**
	 * Resolves the theme's selectable-item background and recycles the TypedArray after taking the
	 * drawable out of it.
	 */
	public static Drawable getSelectableItemBackground(Context ctx)
	{
		int[] attrs = new int[] { android.R.attr.selectableItemBackground };
		TypedArray ta = ctx.obtainStyledAttributes(attrs);
		Drawable drawableFromTheme = ta.getDrawable(0);
		ta.recycle();

		return drawableFromTheme;
	}

	/**
	 * Visibility is set only when it differs; the same rule holds in hide and gone.
	 */
	public static void show(View v)
	{
		if (v != null && v.getVisibility() != View.VISIBLE)
		{
			v.setVisibility(View.VISIBLE);
		}
	}

	public static void hide(View v)
	{
		if (v != null && v.getVisibility() != View.INVISIBLE)
		{
			v.setVisibility(View.INVISIBLE);
		}
	}

	public static void gone(View v)
	{
		if (v != null && v.getVisibility() != View.GONE)
		{
			v.setVisibility(View.GONE);
		}
	}

	public static boolean isVisible(View v)
	{
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	public static void removeAllChildren(ViewGroup layout)
	{
		if (layout != null)
		{
			layout.removeAllViews();
		}
	}

	/**
	 * Detaches only when the parent is a ViewGroup; a view with no parent or another kind of
	 * parent is left as it is.
	 */
	public static void removeFromParent(View v)
	{
		if (v != null)
		{
			ViewParent viewParent = v.getParent();

			if (viewParent != null)
			{
				if (viewParent instanceof ViewGroup)
				{
					((ViewGroup)viewParent).removeView(v);
				}
			}
		}
	}

	/**
	 * Animates x or y to minus or plus the view's measured size and makes the view GONE when the
	 * animation ends. Gravity must equal one of the four single-side constants exactly; anything
	 * else, e.g. LEFT|TOP, does nothing. A measured size of zero means the view doesn't move.
	 */
	public static void slideOut(final View view, int durationMillis, int gravity)
	{
		switch (gravity)
		{
			case Gravity.LEFT:
				view.animate().setDuration(durationMillis).x(-view.getMeasuredWidth())
						.setListener(createVisibilityListener(view, -1, View.GONE));
				break;
			case Gravity.RIGHT:
				view.animate().setDuration(durationMillis).x(view.getMeasuredWidth())
						.setListener(createVisibilityListener(view, -1, View.GONE));
				break;
			case Gravity.TOP:
				view.animate().setDuration(durationMillis).y(-view.getMeasuredHeight())
						.setListener(createVisibilityListener(view, -1, View.GONE));
				break;
			case Gravity.BOTTOM:
				view.animate().setDuration(durationMillis).y(view.getMeasuredHeight())
						.setListener(createVisibilityListener(view, -1, View.GONE));
				break;
			default:
		}
	}

	/**
	 * Makes the view VISIBLE when the animation starts and animates x or y to position 0; gravity
	 * values other than the four sides do nothing.
	 */
	public static void slideIn(View view, int durationMillis, int gravity)
	{
		switch (gravity)
		{
			case Gravity.LEFT:
			case Gravity.RIGHT:
				view.animate().setDuration(durationMillis).x(0)
						.setListener(createVisibilityListener(view, View.VISIBLE, -1));
				break;
			case Gravity.TOP:
			case Gravity.BOTTOM:
				view.animate().setDuration(durationMillis).y(0)
						.setListener(createVisibilityListener(view, View.VISIBLE, -1));
				break;
			default:
		}
	}

	/**
	 * Start and end visibilities are applied only when they are not -1; the repeat and cancel
	 * callbacks change nothing.
	 */
	private static AnimatorListener createVisibilityListener(final View view, final int visibilityOnStart,
			final int visibilityOnEnd)
	{
		return new AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator arg0)
			{
				if (view != null && visibilityOnStart != -1)
				{
					view.setVisibility(visibilityOnStart);
				}
			}

			@Override
			public void onAnimationRepeat(Animator arg0)
			{
			}

			@Override
			public void onAnimationEnd(Animator arg0)
			{
				if (view != null && visibilityOnEnd != -1)
				{
					view.setVisibility(visibilityOnEnd);
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0)
			{
			}
		};
	}

	/**
	 * Requests layout on every descendant before the view itself, depth first, and skips the
	 * request on any view already inside a layout pass.
	 */
	public static void requestLayoutRecursive(View v)
	{
		if (v != null)
		{
			if (v instanceof ViewGroup)
			{
				ViewGroup vg = (ViewGroup) v;
				int childCount = vg.getChildCount();

				if (childCount > 0)
				{
					for (int i = 0; i < vg.getChildCount(); i++)
					{
						View child = vg.getChildAt(i);

						if (child != null)
						{
							requestLayoutRecursive(child);
						}
					}
				}
			}

			if (!v.isInLayout())
			{
				v.requestLayout();
			}
		}
	}

	/**
	 * Returns the view itself if it matches, otherwise walks up through parents that are Views; a
	 * null view, or reaching a parent that is not a View, gives null.
	 */
	public static <T> T findAncestor(final View view, Class<T> ancestorClass)
	{
		Object ancestor = view;

		if (view == null)
		{
			return null;
		}

		if (!ancestorClass.isInstance(view))
		{
			if (view.getParent() instanceof View)
			{
				ancestor = findAncestor((View) view.getParent(), ancestorClass);
			}
			else
			{
				ancestor = null;
			}
		}

		return (T) ancestor;
	}

	/**
	 * Clearing focusability as well keeps the view from taking keyboard focus, not only clicks.
	 */
	public static void disableClickable(View view)
	{
		if (view != null)
		{
			view.setClickable(false);
			view.setFocusable(false);
		}
	}

	/**
	 * Focusable-in-touch-mode is set first because requestFocus fails in touch mode for views that
	 * aren't focusable there.
	 */
	public static void requestFocusTouch(View view)
	{
		if (view != null)
		{
			view.setFocusableInTouchMode(true);
			view.requestFocus();
		}
	}

	/**
	 * Builds every item without a recycled view, measures it unconstrained and sums the heights;
	 * dividers and list padding are not added, and a null adapter throws NullPointerException.
	 * E.g. three rows of 48 px give 144.
	 */
	public static int measureListHeight(ListView listView, ListAdapter adapter)
	{
		Preconditions.checkNotNull(adapter);

		int numberOfItems = adapter.getCount();

		// Get total height of all items.
		int totalItemsHeight = 0;
		for (int itemPos = 0; itemPos < numberOfItems; itemPos++)
		{
			View item = adapter.getView(itemPos, null, listView);
			item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			totalItemsHeight += item.getMeasuredHeight();
		}

		return totalItemsHeight;
	}
}
