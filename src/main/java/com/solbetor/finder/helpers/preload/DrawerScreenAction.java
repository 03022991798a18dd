/*
 * Preloads the drawer's images: execute asks ImageLoader to fetch every URL the request queue
 * lists under the drawer key, each on its own thread.
 */
package com.solbetor.finder.helpers.preload;

import android.content.Context;

import com.solbetor.finder.application.RequestQueue;
import com.solbetor.finder.interfaces.BackgroundTask;

public class DrawerScreenAction extends BaseScreenAction implements BackgroundTask {

    private static String drawerKey = "drawer";

    public DrawerScreenAction(RequestQueue requestQueue, Context context) {
        super(requestQueue, context);
    }

    @Override
    public void execute() {
        imageLoader.loadImagesAsync(drawerKey, context);
    }
}
