/*
 * Maps ErrorCode values to Android string resource ids and turns them into display text through
 * one shared instance. getInstance creates the instance and fills the map once. setContext must
 * run before getMessage or buildErrorDialog so that resources are available. The static helpers
 * turn an enum name or a numeric code into an ErrorCode, falling back to GenericError when nothing
 * matches. buildErrorDialog puts the resolved text into an AlertDialog.Builder for the caller to
 * finish.
 */
package com.norsarel.conveniencego.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.core.error.ErrorCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulate all the error message code mapping to string resources
 * 
 */
public class ErrorMessages {

    /**
     * Created on first getInstance call under the class lock, then reused.
     */
    private static ErrorMessages instance;
  
    private final String tag = ErrorMessages.class.getSimpleName();
    /**
     * Map the ErrorCode enum to corresponding string resource
     */
    private Map<ErrorCode, Integer> errorMessages;
    
    /**
     * Holds the application context, never an Activity, so the singleton does not keep a screen
     * alive.
     */
    private Context context;
    /**
     * Read by getMessage; stays null until setContext is called.
     */
    private Resources resources;
    
    /**
     * Singleton pattern
     */
    private ErrorMessages() {
        super();
        // The map must exist before populateErrorMessages writes into it.
        errorMessages = new HashMap<ErrorCode, Integer>();
        populateErrorMessages();
    }

    public static synchronized ErrorMessages getInstance() {
        if (instance == null)
            instance = new ErrorMessages();

        return instance;
    }
    
    /**
     * An Activity is swapped for its application context, and an Application is kept as is. Any
     * other Context type throws RuntimeException before resources is set. Resources are read from
     * the argument itself.
     */
    public void setContext(Context c) {
    	if ( c instanceof Application ) 
    		context = c;
    	else if ( c instanceof Activity ) {
    		context = c.getApplicationContext();
    	} else 
    		throw new RuntimeException("Context must be Application or Activity");
    	resources = c.getResources();
    }
    
    /**
     * Map error codes to string resources
     */
    private void populateErrorMessages() {
        // ErrorCode values without an entry here fall through to the application-error string in
        // getMessage.
        errorMessages.put(ErrorCode.GenericError, com.norsarel.conveniencego.R.string.congo_error_code_genericerror);
        errorMessages.put(ErrorCode.TransactionCanceledAtPump, com.norsarel.conveniencego.R.string.congo_error_code_transactioncanceledatpump);
        errorMessages.put(ErrorCode.TransactionTimeoutAtPump, com.norsarel.conveniencego.R.string.congo_error_code_transactiontimeoutatpump);
        errorMessages.put(ErrorCode.PumpError, com.norsarel.conveniencego.R.string.congo_error_code_pumperror);
        errorMessages.put(ErrorCode.TransactionAlreadyInProgress, com.norsarel.conveniencego.R.string.congo_error_code_transactionalreadyinprogress);
        errorMessages.put(ErrorCode.PumpInWrongState, com.norsarel.conveniencego.R.string.congo_error_code_pumpinwrongstate);
        errorMessages.put(ErrorCode.FailedToPrintReceipt, com.norsarel.conveniencego.R.string.congo_error_code_failedtoprintreceipt);
        errorMessages.put(ErrorCode.SiteError, com.norsarel.conveniencego.R.string.congo_error_code_siteerror);
        errorMessages.put(ErrorCode.BadParameter, com.norsarel.conveniencego.R.string.congo_error_code_badparameter);
        errorMessages.put(ErrorCode.EncryptionFailure, com.norsarel.conveniencego.R.string.congo_error_code_encryptionfailure);
        errorMessages.put(ErrorCode.PaymentError, com.norsarel.conveniencego.R.string.congo_error_code_paymenterror);
        errorMessages.put(ErrorCode.UpgradeRequired, com.norsarel.conveniencego.R.string.congo_error_code_upgraderequired);
        errorMessages.put(ErrorCode.SiteOffline, com.norsarel.conveniencego.R.string.congo_error_code_siteoffline);
        errorMessages.put(ErrorCode.SiteDisabled, com.norsarel.conveniencego.R.string.congo_error_code_sitedisabled);
        errorMessages.put(ErrorCode.SiteNotFound, com.norsarel.conveniencego.R.string.congo_error_code_sitenotfound);
        errorMessages.put(ErrorCode.SiteNotInRange, com.norsarel.conveniencego.R.string.congo_error_code_sitenotinrange);
        errorMessages.put(ErrorCode.ItemNotFound, com.norsarel.conveniencego.R.string.congo_error_code_itemnotfound);
        errorMessages.put(ErrorCode.ItemUnavailable, com.norsarel.conveniencego.R.string.congo_error_code_itemunavailable);
        errorMessages.put(ErrorCode.FailedToAddItemToTransaction, com.norsarel.conveniencego.R.string.congo_error_code_failedtoadditemtotransaction);
        errorMessages.put(ErrorCode.FailedToRemoveItemFromTransaction, com.norsarel.conveniencego.R.string.congo_error_code_failedtoremoveitemfromtransaction);
        errorMessages.put(ErrorCode.CompanyNotFound, com.norsarel.conveniencego.R.string.congo_error_company_not_found);
        errorMessages.put(ErrorCode.NO_NETWORK_CONNECTION, com.norsarel.conveniencego.R.string.congo_error_code_network_connection);
        errorMessages.put(ErrorCode.APPLICATION_ERROR, com.norsarel.conveniencego.R.string.congo_error_code_applicationerror);
        errorMessages.put(ErrorCode.SERVICE_ERROR, com.norsarel.conveniencego.R.string.congo_error_code_network_connection_service);
        errorMessages.put(ErrorCode.ITEM_ERROR_UNKNOWN, com.norsarel.conveniencego.R.string.congo_error_code_item_error_uknown);
        errorMessages.put(ErrorCode.ITEM_ERROR_UNAVAILABLE, com.norsarel.conveniencego.R.string.congo_error_code_item_error_unavailable);
        errorMessages.put(ErrorCode.ITEM_ERROR_AUTH_FUELING, com.norsarel.conveniencego.R.string.congo_error_code_item_error_auth_fueling);
        errorMessages.put(ErrorCode.ITEM_ERROR_AUTH_FUELED, com.norsarel.conveniencego.R.string.congo_error_code_item_error_auth_fueled);
        errorMessages.put(ErrorCode.ITEM_ERROR_RESTRICTED, com.norsarel.conveniencego.R.string.congo_error_code_item_error_restricted);
        errorMessages.put(ErrorCode.TRANSACTION_NO_LONGER_AVAILABLE, com.norsarel.conveniencego.R.string.congo_error_transaction_no_longer_available);
        errorMessages.put(ErrorCode.INVALID_EMAIL, com.norsarel.conveniencego.R.string.congo_error_invalid_email);
        errorMessages.put(ErrorCode.NO_CARDS_SETUP, com.norsarel.conveniencego.R.string.congo_no_cards_configure);
        errorMessages.put(ErrorCode.NO_PAYMENT_CARDS_SETUP, com.norsarel.conveniencego.R.string.congo_no_payment_cards_configure);
        errorMessages.put(ErrorCode.ERROR_SENDING_EMAIL, com.norsarel.conveniencego.R.string.congo_error_sending_email);
        errorMessages.put(ErrorCode.DEMO_QR_CODE, com.norsarel.conveniencego.R.string.congo_error_demo_qr_code);
    }
    
    /**
     * Matches the exact, case-sensitive enum constant name: "PumpError" gives PumpError, while
     * "pumperror" makes valueOf throw and gives GenericError. A null argument also gives
     * GenericError.
     */
    public static ErrorCode parseErrorCode(String err) {
        ErrorCode ret = ErrorCode.GenericError;
    	if ( err != null ) {
	        try { 
	            ret = ErrorCode.valueOf(err);
	            ret = (ret != null) ? ret : ErrorCode.GenericError;
	        } catch (Exception e) {
	            ret = ErrorCode.GenericError;
	        }
    	}
        return ret;
    }  

    /**
     * Scans the values in declaration order and returns the first one whose getCode equals the
     * argument. If none matches, the result is GenericError.
     */
    public static ErrorCode fromErrorCode(int errorCode) {
    	try {
	    	for ( ErrorCode cv : ErrorCode.values() ) {
	    		if ( cv.getCode() == errorCode )
	    			return cv;
	    	}
	    	return ErrorCode.GenericError;
    	} catch (Exception e ) {
    		return ErrorCode.GenericError;
    	}
    }
    /**
     * Resolves the message immediately, so setContext must already have run. The builder is
     * returned without buttons or show(), which the caller adds.
     */
    public AlertDialog.Builder buildErrorDialog(ErrorCode errCode,Activity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(getMessage(errCode));
        return alert;
    }
    
    /**
     * A mapped code resolves to its string when resources is set, or to the literal "Error" if
     * setContext has not run yet. A code with no mapping is read from the application-error
     * resource.
     */
    public String getMessage(ErrorCode errCode) {
    	return (errorMessages.get(errCode) != null)
    			? (resources != null) 
    					? resources.getString(errorMessages.get(errCode))
    					: "Error"
    					: resources.getString(R.string.congo_error_code_applicationerror);
    }
}
