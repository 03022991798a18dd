/*
 * Preloads main screen images: execute starts separate background loads of the large logo and the
 * unscaled home background, then a load of every URL listed under the main screen key. Each call
 * returns at once, since ImageLoader runs each on its own thread.
 */
package com.solbetor.finder.helpers.preload;

import android.content.Context;

import com.MickeyMart.finder.R;
import com.solbetor.finder.application.RequestQueue;
import com.solbetor.finder.interfaces.BackgroundTask;

public class MainScreenAction extends BaseScreenAction implements BackgroundTask {

    private static String mainScreenKey = "main_screen";

    public MainScreenAction(RequestQueue requestQueue, Context context) {
        super(requestQueue, context);
    }

    @Override
    public void execute() {
        imageLoader.loadBitmapAsync(R.drawable.home_logo_big, context);
        imageLoader.loadBitmapAsync(R.drawable.background_image_home, context);
        imageLoader.loadImagesAsync(mainScreenKey, context);
    }
}
