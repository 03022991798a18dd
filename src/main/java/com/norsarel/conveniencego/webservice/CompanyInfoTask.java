package com.norsarel.conveniencego.webservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.Congo;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.core.error.ServiceException;
import com.norsarel.conveniencego.core.model.CompanyInfo;
import com.norsarel.conveniencego.remote.MobileApi;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.util.SequenceNumbers;
import com.norsarel.conveniencego.profile.cards.CardManager;
import com.norsarel.conveniencego.profile.cards.RewardCardManager;
import com.norsarel.conveniencego.common.ErrorMessages;

public class CompanyInfoTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = CompanyInfoTask.class.getName();
    private Exception exception;
    private DiagnosticLogger logger = DiagnosticLogger.getInstance();

    @Override
    protected Boolean doInBackground(String... params) {
        return loadCompanyInfo(params);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        finishLoad(aBoolean);
    }

    /**
     * Do the work of getting the data being retrieved from the web server.
     *
     * @param params the parameters passed into the AsyncTask.  This is a String
     *               array.  The 1st part of the array must be the company code.
     * @return {@code true} if the information was successfully retrieved, or
     * {@code false} if not.
     */
    protected Boolean loadCompanyInfo(String... params) {
        logger.warn(TAG);
        Boolean success = true;
        if (params.length == 0) {
            exception = new Exception("No Parameters");
            return false;
        }
        // Get the CompanyCode out of the parameter list.
        String companyCode = params[0];

        try {
            AppController app = AppController.getInstance();
            MobileApi cgs = app.getMobileApi();
            CompanyInfo info = cgs.getCompanyInfo(companyCode,
                    app.getAppId(),
                    "Android",
                    app.getAppVersion(),
                    Congo.getVersion(),
                    SequenceNumbers.getUserAgentPrefix(),
                    SequenceNumbers.getSequenceNumber());
            app.setCompanyInfo(info);
        } catch (Exception e) {
            logger.info(TAG, "Error while getting the company information", e);
            exception = e;
            success = false;
        }
        return success;

    }


    public Exception getException() {
        return this.exception;
    }

    /**
     * Perform post-set actions.  This method, if not overloaded by a subclass,
     * only traces the call and hands the result on to the base class.
     *
     * @param result {@code true} if the information was successfully retrieved,
     *               or {@code false} if not.
     */
    protected void finishLoad(Boolean result) {
        logger.warn(TAG);
        super.onPostExecute(result);
    }

    /**
     * Basic code to handle the result of processing a CompanyInfoTask
     * This method checks the result of the processing, and reports any
     * errors back to the user.
     *
     * @param success         The result of the getting of the company info
     * @param activity        The activity to use to report back any errors
     * @param appController   The application configuration object
     * @param context         the context to use when opening the database
     * @param exception       The exception raised while loading, if any
     * @return If the task was successful or not.
     */
    public boolean handleLoadResult(Boolean success, final Activity activity, AppController appController, Context context, Exception exception) {
        boolean retVal = false;
        if (success) {
            try {
                if (appController.getConfig().isSdkMode() && appController.getSdkCallback() != null) {
                    appController.getSdkCallback().onCompanyInfoLoaded();
                } else {
                    RewardCardManager.getInstance(context).removeInvalidRewardCards(appController);
                    CardManager cardManager = CardManager.getInstance(context);
                    cardManager.removeInvalidPaymentCards(appController);
                }
            } catch (Exception e) {
                logger.info(TAG, "Error getting reward manager", e);
            }
            retVal = true;
        } else {
            AlertDialog.Builder alertBuilder = null;

            // The Exception is available
            if ((exception != null) && (exception instanceof ServiceException)) {
                ServiceException serviceException = (ServiceException) exception;
                alertBuilder = ErrorMessages.getInstance().buildErrorDialog(serviceException.getErrorCode(), activity);

            }
            if (alertBuilder == null) {
                alertBuilder = ErrorMessages
                        .getInstance()
                        .buildErrorDialog(ErrorCode.APPLICATION_ERROR, activity);

            }
            alertBuilder.setPositiveButton(
                    activity.getResources().getString(R.string.congo_ok_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            activity.finish();
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();
        }
        return retVal;
    }
}
