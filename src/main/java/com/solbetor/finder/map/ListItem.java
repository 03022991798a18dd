/*
 * A mutable bean of five fields with plain getters and setters; nothing is validated, so each
 * field is null, 0 or false until its setter runs.
 */
package com.solbetor.finder.map;

import android.graphics.drawable.Drawable;

/**
 * One cell of a result grid. A placeholder only fills out a short row and stands for no station.
 */
public class ListItem
{
	private String title;
	private String subtitle;
	private Drawable image;
	/**
	 * No range is enforced; an item whose setSpan was never called reports a span of 0.
	 */
	private int span;
	/**
	 * Defaults to false, so an item counts as a real cell unless setPlaceholder(true) is called.
	 */
	private boolean placeholder;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}

	public Drawable getImage()
	{
		return image;
	}

	public void setImage(Drawable image)
	{
		this.image = image;
	}

	public int getSpan()
	{
		return span;
	}

	public void setSpan(int span)
	{
		this.span = span;
	}

	public boolean isPlaceholder()
	{
		return placeholder;
	}

	public void setPlaceholder(boolean placeholder)
	{
		this.placeholder = placeholder;
	}
}
