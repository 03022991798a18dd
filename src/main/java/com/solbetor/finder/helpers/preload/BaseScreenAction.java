/*
 * Base for preload actions. The constructor gives each subclass a queue, a context and a fresh
 * ImageLoader built on that queue.
 */
package com.solbetor.finder.helpers.preload;

import android.content.Context;

import com.solbetor.finder.application.RequestQueue;

/**
 * Base of the preload actions: each loads the images one screen needs through its own
 * ImageLoader on the shared RequestQueue.
 */
public abstract class BaseScreenAction
{
	protected ImageLoader imageLoader;
	protected RequestQueue requestQueue;
	protected Context context;

	public BaseScreenAction(RequestQueue requestQueue, Context context)
	{
		this.requestQueue = requestQueue;
		this.context = context;
		// Each action gets its own loader, but all of them share the given queue.
		this.imageLoader = new ImageLoader(requestQueue);
	}
}
