/*
 * Id and label are final and set once by the constructor, while the web view description is the
 * only mutable field, assigned later through its setter.
 */
package com.solbetor.finder.model.items;

import com.solbetor.finder.entities.unsorted.WebViewDescription;

/**
 * One row of the More screen: the action id it runs and its label. Rows with id 9 also carry
 * the web view they open.
 */
public class MoreItem
{
	private final int id;
	private final String label;
	/**
	 * Stays null for any row whose setter is never called.
	 */
	private WebViewDescription webViewDescription;

	public MoreItem(int id, String label)
	{
		this.id = id;
		this.label = label;
	}

	public int getId()
	{
		return id;
	}

	public String getLabel()
	{
		return label;
	}

	public WebViewDescription getWebViewDescription()
	{
		return webViewDescription;
	}

	public void setWebViewDescription(WebViewDescription webViewDescription)
	{
		this.webViewDescription = webViewDescription;
	}
}
