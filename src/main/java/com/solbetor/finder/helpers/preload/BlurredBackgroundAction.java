/*
 * Preloads the home screen's images as a background task: execute starts asynchronous loads of the
 * large logo, a home background scaled to the screen size and the blurred image file, then calls
 * BackgroundImageHelper.prepare. The loads run on ImageLoader's own threads, so prepare runs
 * without waiting for them to finish.
 */
package com.solbetor.finder.helpers.preload;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.MickeyMart.finder.R;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.application.RequestQueue;
import com.solbetor.finder.helpers.BackgroundImageHelper;
import com.solbetor.finder.interfaces.BackgroundTask;

public class BlurredBackgroundAction extends BaseScreenAction implements BackgroundTask {

    private GBApplication application;

    public BlurredBackgroundAction(RequestQueue requestQueue, Context context) {
        super(requestQueue, context);
        application = GBApplication.getInstance();
    }

    @Override
    public void execute() {
        imageLoader.loadBitmapAsync(R.drawable.home_logo_big, context);
        applyScreenSizeBackground(requestQueue);
        imageLoader.loadImageAsync("blurred_image.jpg", context);
        BackgroundImageHelper.prepare();
    }

    private void applyScreenSizeBackground(RequestQueue callbacks) {
        WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize gives the display size in pixels, which becomes the target width and height of
        // the scaled background.
        display.getSize(size);
        imageLoader.loadScaledBitmap(R.drawable.background_image_home, size.x, size.y, context);
    }
}
