/*
 * Every dialog method resolves its text through ViewFactory.getFormattedString and hands it to
 * showDialog, which posts the work to a static Handler on the main looper. Toasts are posted the
 * same way. Because the work is posted, callers return before anything is shown, and the
 * activity's state is checked only when the runnable runs. showDelayedMessage delays that same
 * path, while analytics tracking goes straight to the application's analytics object.
 */
package com.solbetor.finder.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.util.ViewFactory;

/**
 * Message dialogs and toasts. Each text is a key of a configured string or plain text: a key shows
 * its configured text, anything else is shown as given. Dialogs are shown on the main thread,
 * whatever thread asks. The style argument names the dialog style of the configuration and does
 * not change the text.
 */
public final class DialogUtils
{
    /**
     * Bound to the main looper, so runnables posted from any thread run on the UI thread in the
     * order they were posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(Activity activity, String keyOrText, int style)
    {
        showDialog(activity, null, ViewFactory.getFormattedString(keyOrText));
    }

    public static void showMessage(Activity activity, String keyOrText, int style)
    {
        showDialog(activity, null, ViewFactory.getFormattedString(keyOrText));
    }

    public static void showMessage(Activity activity, String keyOrText)
    {
        showDialog(activity, null, ViewFactory.getFormattedString(keyOrText));
    }

    /**
     * The fallback is shown when no string is configured under the key.
     */
    public static void showMessage(Activity activity, String key, String fallback)
    {
        // A null from findLabel means nothing is configured under the key, so the fallback text is
        // shown instead.
        Object label = ViewFactory.findLabel(-1, key);
        showDialog(activity, null, label != null ? ViewFactory.getFormattedString(key) : fallback);
    }

    public static void showKeyedDialog(Activity activity, String key, int style)
    {
        showDialog(activity, null, ViewFactory.getFormattedString(key));
    }

    public static void showFormattedMessage(Activity activity, String key, int style, Object[] args)
    {
        showDialog(activity, null, ViewFactory.getFormattedString(key, args));
    }

    public static void showDelayedMessage(final Activity activity, final String key, final int style, int delayMillis,
            final Object[] args)
    {
        // The activity and args are captured at the call, but the dialog is built only after the
        // delay; with 2000 it appears two seconds later. The activity's finishing state is checked
        // at that later time.
        mainHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showFormattedMessage(activity, key, style, args);
            }
        }, delayMillis);
    }

    /**
     * Titled with the brand name.
     */
    public static void showErrorDialog(Activity activity, String key, String brandName)
    {
        showDialog(activity, brandName, ViewFactory.getFormattedString(key));
    }

    public static void showErrorMessage(Activity activity, String keyOrText, int style)
    {
        showDialog(activity, null, ViewFactory.getFormattedString(keyOrText));
    }

    public static void showLocationError(Activity activity, String key, int style)
    {
        showDialog(activity, null, ViewFactory.getFormattedString(key));
    }

    /**
     * Duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showToast(final Context context, final String keyOrText, final int duration)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The string is resolved on the main thread when the toast is shown, not at the
                // moment of the call.
                Toast.makeText(context, ViewFactory.getFormattedString(keyOrText), duration).show();
            }
        });
    }

    /**
     * Records that the dialog event happened in the session.
     */
    public static void trackDialogEvent(Activity activity, String event, String sessionId)
    {
        GBApplication.getInstance().getAnalytics().trackEvent("Dialog", event, sessionId);
    }

    private static void showDialog(final Activity activity, final String title, final String message)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A screen that closes right after its message (a sent form) leaves it as a toast.
                if (activity.isFinishing())
                {
                    // Uses the application context because the toast must outlive the activity
                    // that is closing.
                    Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Read at show time, so the button text follows the configuration as it is then.
                AppSettings settings = GBApplication.getInstance().getConfig();
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
                if (title != null)
                {
                    builder.title(title);
                }
                // A null message becomes an empty body instead of being passed to the builder.
                builder.content(message == null ? "" : message).positiveText(settings.getPositiveText()).show();
            }
        });
    }
}
