/*
 * Checks whether Google Play Services can be used on the device and, when the problem is one the
 * user can resolve, shows the platform's error dialog with the optional dismiss and cancel
 * listeners attached. Subclasses call it and use the returned boolean to decide whether to go on.
 */
package com.solbetor.finder.helpers.playservices;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.google.android.gms.common.GoogleApiAvailability;

public abstract class PlayServicesErrorHandler {

	protected boolean showErrorDialog(Activity activity, DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener){

				GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);

        // 0 means Play Services are available
        if (status != 0 && googleApiAvailability.isUserResolvableError(status)) {
            Dialog errorDialog = googleApiAvailability.getErrorDialog(activity, status, 9000);

            if(dismissListener != null){
	            errorDialog.setOnDismissListener(dismissListener);
            }

            if(cancelListener != null){
	            errorDialog.setOnCancelListener(cancelListener);
            }

            // An exception from show is printed and swallowed, so the caller still gets false.
            try{
            	errorDialog.show();
            }
            catch(Exception e){
            	e.printStackTrace();
            }
           

            // False means a resolvable error was found, whether or not the dialog appeared. A
            // non-zero status that is not user-resolvable falls through to the true below.
            return false;
        }

        return true;
	}
}
