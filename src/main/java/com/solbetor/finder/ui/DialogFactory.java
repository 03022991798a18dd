package com.solbetor.finder.ui;

import StyledViewObjects.StyledEditTextView;
import StyledViewObjects.StyledScrollView;
import StyledViewObjects.StyledTextView;
import StyledViewObjects.StyledViewStyler;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;

import com.MickeyMart.finder.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.styledviewdata.StyledLabel;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.KeyNormalizer;
import com.solbetor.finder.util.Logger;
import com.solbetor.finder.util.PluralFormatter;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.ViewFactory;

import jim.h.common.android.lib.zxing.CaptureActivity;

/**
 * Holds only static members.
 */
public final class DialogFactory
{

    /**
     * Creates a message dialog that re-enables the activity's buttons when dismissed.
     */
    public static MaterialDialog createDismissDialog(final String message, final StandardActivity activity)
    {
        AppSettings settings = GBApplication.getInstance().getConfig();
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity);
        // Any dismissal, by button, back or outside tap, re-enables the activity's buttons. The
        // dialog is shown immediately.
        dialogBuilder.content(message).positiveText(settings.getPositiveText()).dismissListener(new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                activity.enableButtons();
            }
        });
        return dialogBuilder.show();
    }

    /**
     * Creates a message dialog with positive and negative buttons.
     */
    public static MaterialDialog createNonCancelableDialog(String message, final StandardActivity activity)
    {
        AppSettings settings = GBApplication.getInstance().getConfig();
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity);
        // cancelable(false) stops back and outside taps from closing it. The dialog is built but
        // not shown, so the caller must call show().
        dialogBuilder.content(message).positiveText(settings.getPositiveText()).negativeText(settings.getNegativeText()).cancelable(false);
        return dialogBuilder.build();
    }

    public static MaterialDialog createTitledDismissDialog(String title, String message, final StandardActivity activity)
    {
        AppSettings settings = GBApplication.getInstance().getConfig();
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity);
        // Same as createDismissDialog with a title added. It is shown at once and re-enables
        // buttons on dismissal.
        dialogBuilder.title(title).content(message).positiveText(settings.getPositiveText()).dismissListener(new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                activity.enableButtons();
            }
        });
        return dialogBuilder.show();
    }

    /**
     * Creates an ok-cancel dialog with the given callback attached
     */
    public static MaterialDialog createCallbackDialog(MaterialDialog.SingleButtonCallback callback, Activity activity)
    {
        AppSettings app = GBApplication.getInstance().getConfig();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        // The config's default title is used as the body text, and only the positive button runs
        // the callback.
        builder.content(app.getDefaultTitle()).positiveText(app.getDefaultPositiveText()).negativeText(app.getDefaultNegativeText()).onPositive(callback);
        return builder.show();
    }

    public static MaterialDialog.Builder createDialogBuilder(Context context)
    {
        AppSettings app = GBApplication.getInstance().getConfig();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        // Returns the builder with only the buttons set, for the caller to add content and show.
        return builder.positiveText(app.getDefaultPositiveText()).negativeText(app.getDefaultNegativeText());
    }

    /**
     * Creates a progress dialog that finishes the given activity when the back key is pressed.
     *
     * @param titleKey Translation key of the dialog text
     * @param activity The activity to be exited
     */
    public static MaterialDialog createBackKeyDialog(String titleKey, final Activity activity)
    {
        // The normalized key itself becomes the dialog text; no label lookup happens here.
        titleKey = normalizeKey(titleKey);
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity);
        // Shows an indeterminate spinner. Because it is not cancelable, back is handled only by
        // the key listener below.
        dialogBuilder.content(titleKey).progress(true, 0).cancelable(false).keyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                boolean consumed = false;
                // Any back key event, down or up, finishes the activity and is consumed. Other
                // keys pass through.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                {
                    activity.finish();
                    consumed = true;
                }
                return consumed;
            }
        }).title(GBApplication.getInstance().getConfig().getBackTitle());

        return dialogBuilder.build();
    }


    //region Reusable message formatters

    public static String getTitle(String stringKey)
    {
        // The cast passes a null array rather than an array holding one null, so formatLabel skips
        // formatting.
        return getFormattedTitle(stringKey, (Object[]) null);
    }

    public static String getFormattedTitle(String stringKey, Object... formatOptions)
    {
        // Appends the suffix to the key, so "login" is looked up as "login_title", with -1 as the
        // id argument.
        return formatLabel((StyledLabel) ViewFactory.findLabel(-1, stringKey + "_title"), formatOptions);
    }

    public static String getMessage(String stringKey)
    {
        return getFormattedMessage(stringKey, (Object[]) null);
    }

    public static String getFormattedMessage(String stringKey, Object... formatOptions)
    {
        return formatLabel((StyledLabel) ViewFactory.findLabel(-1, stringKey + "_message"), formatOptions);
    }

    public static String getPositiveButtonText(String stringKey)
    {
        // Button texts are never plural-formatted.
        return formatLabel((StyledLabel) ViewFactory.findLabel(-1, stringKey + "_positivebutton"), null);
    }

    public static String getNegativeButtonText(String stringKey)
    {
        return formatLabel((StyledLabel) ViewFactory.findLabel(-1, stringKey + "_negativebutton"), null);
    }

    public static void dismissQuietly(DialogInterface dialog)
    {
        // Any exception from dismiss is dropped, for example when the dialog's window is already
        // gone.
        try
        {
            dialog.dismiss();
        }
        catch (Exception ignored) {}
    }

    //region Internal methods
    private static String normalizeKey(String titleKey)
    {
        // A null or empty key falls back to the configured fallback title.
        if (StringUtils.isEmpty(titleKey))
        {
            titleKey = GBApplication.getInstance().getConfig().getFallbackTitle();
        }

        try
        {
            // Spaces become underscores before normalizing. If the normalizer throws
            // NullPointerException, nothing is assigned, so the key keeps its spaces.
            titleKey = KeyNormalizer.normalize(titleKey.replace(" ", "_"));
        }
        catch (NullPointerException e)
        {
            //Found title key does not normalize. Use the key as given.
        }

        return titleKey;
    }

    private static String formatLabel(StyledLabel label, Object[] formatOptions)
    {
        // Returns an empty string, never null, when the label is missing or its text is empty.
        String message = "";

        if (label != null && !StringUtils.isEmpty(label.getText()))
        {
            message = label.getText();
            if (formatOptions != null)
            {
                // Plural formatting runs only when options were passed.
                message = PluralFormatter.format(message, formatOptions);
            }
        }

        return message;
    }
    //endregion
    
    /**
     * Builds the manual scanner input dialog
     *
     * @return the dialog created
     */
    public static MaterialDialog createManualInputDialog(final Activity callingActivity, CaptureActivity parentActivity)
    {
        final GBApplication app = GBApplication.getInstance();

        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(parentActivity);
        StyledScrollView dialogView = (StyledScrollView)View.inflate(parentActivity, R.layout.dialog_edittext, null);
        StyledTextView messageLabelView = (StyledTextView)dialogView.findViewById(R.id.dialog_label);
        final StyledEditTextView editText = (StyledEditTextView)dialogView.findViewById(R.id.dialog_edittext);

        configureInputView(editText);
        configureScrollView(dialogView);
        configureTitleView(messageLabelView);

        // Final alias so the anonymous button callback can reach the capture activity.
        final CaptureActivity captureActivity = parentActivity;

        // The input callback does nothing; the text is read from the edit field when the positive
        // button is clicked.
        dialogBuilder.title(app.getConfig().getManualInputTitle()).input("", "", new MaterialDialog.InputCallback()
            {
                @Override
                public void onInput(MaterialDialog dialog, CharSequence input)
                {
                    //Do nothing
                }
            })
            .positiveText(app.getConfig().getPositiveText())
            .onPositive(new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which)
                {
                    // Each step is null-checked, so a missing dialog, field or text does nothing.
                    if (dialog != null && dialog.getInputEditText() != null && dialog.getInputEditText().getText() != null)
                    {
                        // Empty input shows an error message and sends no scan result.
                        if (StringUtils.isEmpty(dialog.getInputEditText().getText().toString()))
                        {
                            DialogUtils.showMessage(callingActivity, "barcode_scanner|manual_input|empty_input", app.getConfig().getErrorMessage());
                        }
                        else
                        {
                            // The message's what is the scan-result id. Its obj carries the
                            // calling intent's action and the typed text.
                            Message msg = Message.obtain(captureActivity.getHandler(), R.id.zxinglib_return_scan_result);
                            msg.obj = ActivityNavigator.createScanResult(callingActivity.getIntent().getAction(), dialog.getInputEditText().getText().toString());

                            //Wait briefly for the capture handler to be registered
                            int retries = 10;
                            int count = 0;
                            // Waits up to 10 × 50 ms = 500 ms for the capture handler to appear.
                            // It sleeps on the thread running this click callback.
                            while (count < retries && (captureActivity == null || captureActivity.getHandler() == null))
                            {
                                try
                                {
                                    Thread.sleep(50);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                count++;
                            }

                            // If the handler is still missing, the result is only logged and never
                            // delivered.
                            if (captureActivity.getHandler() == null)
                            {
                                Logger.logVerbose("TAG", "Capture handler null");
                            }
                            else
                            {
                                // Delivered 1500 ms later through the capture activity's handler.
                                captureActivity.getHandler().sendMessageDelayed(msg, 1500);
                            }
                            // The static listener is cleared after any non-empty input, whether or
                            // not the message was sent.
                            jim.h.common.android.lib.zxing.integrator.IntentIntegrator.manualInputListener = null;
                        }
                    }
                }
            });

        // Built but not shown.
        return dialogBuilder.build();
    }

    //region View Configuration

    private static void configureInputView(StyledEditTextView editText)
    {
        // Sets only the no-suggestions flag as the input type.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        String id = "ManualScannerInput";
        editText.setStyleId(id);
        StyledViewStyler.applyStyle(editText);

    }

    private static void configureScrollView(StyledScrollView dialogView)
    {
        dialogView.setBackgroundColor(Color.WHITE);
        String id = "ManualInputScrolly";
        dialogView.setStyleId(id);
        StyledViewStyler.applyStyle(dialogView);
    }

    private static void configureTitleView(StyledTextView titleView)
    {
        titleView.setStyleId("title");
        StyledViewStyler.applyStyle(titleView);
    }

    //endregion

}
