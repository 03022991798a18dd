/*
 * Runs the shop-while-you-pump menu shown during a pay-at-pump transaction, reacting to fueling,
 * sale, failure, receipt and reconnect broadcasts from the service. onCreate registers most
 * receivers, and onResume builds the menu from the root level and registers the fueling-complete
 * receiver only while fueling is still running. showMenuLevel turns MenuData entries into list
 * rows and keeps a stack of visited categories so the back key can step out of sub-menus. Picking
 * a product or scanning a barcode goes through sellItem, which checks the price against the
 * remaining authorization, records the line and sends it on before handing over to
 * TransactionDetails. Every exit path calls unregisterReceivers, which is written to be called any
 * number of times.
 */
package com.norsarel.conveniencego.pap.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.adapters.MenuItemAdapter;
import com.norsarel.conveniencego.common.Commands;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.core.model.CompanyInfo;
import com.norsarel.conveniencego.demo.Broadcasts;
import com.norsarel.conveniencego.timers.AutoFinalizeTimer;
import com.norsarel.conveniencego.util.CameraChecker;
import com.norsarel.conveniencego.util.DeviceInfo;
import com.norsarel.conveniencego.util.MenuData;
import com.norsarel.conveniencego.util.SequenceNumbers;
import com.norsarel.conveniencego.analytics.TrackingTypes;
import com.norsarel.conveniencego.webservice.WebServiceTask;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity shows the menu for the company you'll be fueling at. Selecting
 * an item will send it to the POS and display the item on the transaction
 * details activity.
 */
public class Menu extends BaseActivity implements View.OnTouchListener {
	/**
	 * Progress dialog shown while the transaction resumes; it is created on the UI thread by
	 * showReconnectDialog and cleared by dismissReconnectDialog and onDestroy.
	 */
	private ProgressDialog reconnectDialog;
	private Context activityContext;
	private DeviceInfo deviceInfo;
	private DiagnosticLogger logger = DiagnosticLogger.getInstance();
	private final String logTag = Menu.class.getSimpleName();

    /**
     * Set when a show-receipt broadcast arrives while the activity is not visible, so that onStart
     * opens the receipt once the activity is shown again.
     */
    private boolean receiptPending;
    /**
     * The fueling-complete dialog. It is kept in a field so that the receipt and finish paths can
     * dismiss it, and it is set back to null whenever it is dismissed.
     */
    private AlertDialog alertDialog;
	
	private AnimationDrawable fuelingAnim; // fueling indicator animation
    private ImageView img; // image holding the fueling indicator
    private RelativeLayout bkg;
    private ListView menuList;
    private TextView titleView;
    private TextView menuTitleView;
    private Button noButton;
    private Button scanBtn;
    /**
     * Categories visited above the current one. The root level always starts a new, empty stack,
     * and the back key pops from it.
     */
    private Stack<String> menuHistory;  
    private HashMap<String,String> storeInfo;
    private HashMap<String,String> transactionInfo;
    /**
     * Directory under the cache dir that each menu row image path is built from; set once in
     * onCreate.
     */
    private String basePath;
    private MenuData sellData;
    /**
     * Category now on screen; it is pushed onto menuHistory when the user goes one level deeper.
     */
    private String currentCategory;
    /**
     * Time the transaction was last suspended in onPause; onResume uses it to add background
     * intervals to the stats. It stays null until a suspend succeeds.
     */
    private Long pausedAt;
	/**
	 * Auto-finalize countdown started by showFuelingComplete; unregisterReceivers cancels it.
	 */
	private CountDownTimer fuelingTimer;
	private CountDownTimer idleTimer;

    /**
     * True while the barcode scanner is open, so that the onPause it causes does not suspend the
     * transaction. onResume resets it.
     */
    private boolean scanInProgress;
    /**
     * Tracks whether the activity is between onStart and onStop, which decides whether a receipt
     * opens at once or is deferred.
     */
    private boolean isVisible;
   
	/**
	 * This is the receiver that will receive and process fueling status updates sent by
	 * the service. 
	 * 
	 */
	private BroadcastReceiver fuelingStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The status text from the broadcast is appended to the fueling label in the title.
			String fuelingStatus = intent.getStringExtra("FuelingStatus");
			titleView.setText(getString(R.string.congo_fueling) + fuelingStatus);
		}
	};

	/**
	 * This is the receiver that will receive and process the fueling complete status broadcast
	 */
	private BroadcastReceiver fuelingCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			logger.warn(logTag);
			
			// Fueling completes once, so this receiver removes itself before doing anything else
			// and a repeated broadcast gets no second delivery.
			unregisterReceiver(fuelingCompleteReceiver);
			
			// Starts the receipt-view timer and closes the fueling timer at the same moment, so
			// the two intervals meet.
			statsTracker.startTimer(TrackingTypes.Timer.FUELING_COMPLETE_RECEIPT_VIEW, System.currentTimeMillis());
			statsTracker.stopTimer(TrackingTypes.Timer.FUELING_TIME, System.currentTimeMillis());
			statsTracker.sendInterval(TrackingTypes.Timer.BACKGROUND_AUTH_COMPLETE_FUEL_COMPLETE);
			
			// With no authorization left and no tip to add, there is nothing more to buy, so the
			// menu is skipped and the wait screen is shown.
			if (app.getRemainingAuthAmount() <= 0 && !app.isTippingEnabled()) {
				unregisterReceivers();
				startActivity(new Intent(Menu.this, WaitViewFinish.class));
				finish();
			}
			// otherwise notify the user that they are done fueling
			else {
				((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getString(R.string.congo_thank_you));
				builder.setMessage(getString(R.string.congo_done_fueling));
				builder.setPositiveButton(getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						//setting the alert dialog to null as it is dismissed.
						alertDialog = null;
					}
				});
				alertDialog = builder.create();
				alertDialog.show();
				
				// The timeout is read in seconds and shortened by 10 when it is longer than 10.
				// For example 60 becomes 50, and the finalize time becomes 50000 ms after the
				// fueling end time; 5 stays 5 and gives 5000 ms.
				long autoFinalizeTimeout = Long.parseLong(app.getFuelingInfo().get("AutoFinalizeTimeout"));
				if (autoFinalizeTimeout > 10) {
					autoFinalizeTimeout -= 10;
				}

				// A timeout of zero or less stores 0, which showFuelingComplete reads as meaning
				// no countdown.
				if (autoFinalizeTimeout > 0) {
					app.setAutoFinalizeTime((autoFinalizeTimeout * 1000) + app.getFuelingEndTime());
				} else {
					app.setAutoFinalizeTime(0L);
				}
				
				// if there is a timer running cancel it
				if (idleTimer != null) {
					idleTimer.cancel();
					idleTimer = null;
				}
				
				// Must run after setAutoFinalizeTime above, because showFuelingComplete derives
				// its countdown from that value.
				showFuelingComplete();
				
				/* set the no button text to checkout until a split is made */
				 noButton.setText(getResources().getString(R.string.congo_menu_checkout));
			}
		}
	};
	
	/**
	 * This is the receiver that will receive and process the sell item response sent by the service
	 */
	private BroadcastReceiver sellItemResponseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			logger.warn(logTag);
			boolean success = false;

			// A broadcast with no extras at all is handled as an unknown item error in the outer
			// else branch.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				success = bundle.getBoolean("success");
				if (success) {
					// This is the line number that sellItem attached to the request, so the serial
					// number is stored against the matching sale line.
					int mobileLineNumberToUpdate = bundle.getInt("mobileLineNumber");
					if (bundle.getString("serialNumber") != null)
						app.setSerialNumber(Integer.valueOf(mobileLineNumberToUpdate),
								bundle.getString("serialNumber"));
				
					// On success every receiver is released before switching to
					// TransactionDetails, so none of them fires into the finished activity.
					unregisterReceivers();
					startActivity(new Intent(Menu.this, TransactionDetails.class));
					finish();
				} 
				// display item error dialog
				else {
					ErrorCode errorCode = (ErrorCode) bundle.get("errorCode");
					int mobileLineNumber = bundle.getInt("mobileLineNumber");
					
	
					// The failed line is dropped from the sale items before the error is shown, so
					// it does not count towards getItemsTotal on later checks.
					app.removeSaleItem(mobileLineNumber);
				
					// A generic error is shown to the user as the item-specific unknown error; any
					// other code passes through as it is.
					errorCode = errorCode.equals(ErrorCode.GenericError) ? ErrorCode.ITEM_ERROR_UNKNOWN : errorCode;
					
					AlertDialog.Builder builder = app.getErrorMessages().buildErrorDialog(errorCode, Menu.this);
					
					builder.setPositiveButton(
							getResources().getString(R.string.congo_ok_button),
							new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int id) {
							dialog.cancel();
						}
					}
							);
	
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
			// general error
			else {
				AlertDialog.Builder builder = app.getErrorMessages().buildErrorDialog(ErrorCode.ITEM_ERROR_UNKNOWN, Menu.this);

				builder.setPositiveButton(
						getResources().getString(R.string.congo_ok_button),
						new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}
										);
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	};

	/**
	 * This is the receiver that will receive and process the Congo failures from the service
	 */
	private BroadcastReceiver congoFailureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			logger.warn(logTag);
			unregisterReceivers();
					
			Intent congoIntent = new Intent(Menu.this, CongoPAPActivity.class);
			Bundle extras = intent.getExtras();
			// The original extras are forwarded only when they carry isError set to true;
			// otherwise the next activity gets just the finished flag.
			if (extras != null && extras.get("isError") != null && extras.getBoolean("isError")) {
				congoIntent.putExtras(extras);
			}
			congoIntent.putExtra("finished", true);
			startActivity(congoIntent);
			finish();
		}
	};
	
	private BroadcastReceiver finishMenuReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			logger.debug(logTag, "BroadCast Receiver - Finishing Menu...");
			// The open fueling-complete dialog is dismissed first so that no dialog stays attached
			// to the activity that is finishing.
			dismissAlertDialog();
			unregisterReceivers();
			finish();
		}
	};
	
	/**
	 * receives showReceipt broadcast
	 */
	private BroadcastReceiver showReceiptReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Receivers are released in both branches. When the activity is hidden, the receipt is
			// deferred through receiptPending and opened in onStart.
			unregisterReceivers();
			if (isVisible) {
		         dismissAlertDialog();
		         openReceipt(Menu.this);
			} else {
				receiptPending = true;
			}
		}
	};
	
	/**
	 * Clears the field after dismissing so that later null checks, such as the one in onStart, see
	 * that no dialog is open.
	 */
	private void dismissAlertDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}		
	}
	
	/**
	 * This is the receiver that will show a reconnecting dialog when 
	 * the resume sequence is initiated
	 */
	private BroadcastReceiver resumingTransactionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showReconnectDialog();
		}
	};
		
	/**
	 * This is the receiver that will receive and process the transaction resumed
	 * status updates sent by the service. 
	 * 
	 */
	private BroadcastReceiver transactionResumedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			logger.warn(logTag);

			// Resuming finished, so the title hidden by showReconnectDialog comes back and the
			// progress dialog goes away.
			showTitle();

			logger.info(logTag);
		}
	};
	
	/**
	 * show the title text again and dismiss the reconnect dialog
	 */
	private synchronized void showTitle() {
		logger.warn(logTag);
		// Reverses the GONE set in showReconnectDialog. It is synchronized together with
		// showReconnectDialog and dismissReconnectDialog.
		titleView.setVisibility(View.VISIBLE);
		
		dismissReconnectDialog();
		logger.info(logTag);
	}

	/**
	 * This method catches any touch events, and cancels the timer for 
	 * counting down to an auto finalize.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The user has touched the screen, so get rid of the timer.
		if(idleTimer != null) {
			idleTimer.cancel();
			idleTimer = null;
		}
		
		// The event still goes to the normal dispatch, so clearing the timer never swallows a
		// touch.
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Show the error dialog
	 * @param errorCode the error code to display
	 */
	private void showErrorDialog(final ErrorCode errorCode) {
		
		AlertDialog.Builder builder = app.getErrorMessages().buildErrorDialog(errorCode, Menu.this);
		
		// Not cancelable, so the OK button is the only way out. That keeps the exit to
		// TransactionDetails for the auth-exceeded case from being skipped by the back key.
		builder.setCancelable(false);
		builder.setPositiveButton(
				getResources().getString(R.string.congo_ok_button),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				
				// check if auth is exceeded and then exit 
				// the menu
				if (errorCode.equals(ErrorCode.ITEM_ERROR_AUTH_FUELED)) {
					finish();
					unregisterReceivers();
					startActivity(new Intent(Menu.this, TransactionDetails.class));
				}
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	private void enterMenuLevel(String gotoFilter) {
		// Entering a level is the not-going-back case, so showMenuLevel pushes the current
		// category before changing it.
		showMenuLevel(gotoFilter, false);
	}
	
	/**
	 * Rebuilds the list for one filter. Example: root, then category A, then B pushes root and
	 * then A; back pops A, and back again pops root, which resets the stack. When isGoingBack is
	 * true the caller has already popped the stack, so nothing is pushed here.
	 */
	private void showMenuLevel(String filter, boolean isGoingBack) {
		logger.warn(logTag);
		String title = app.getMenuData().getTitle(filter);
		// Uses the generic shop-while-you-pump title when the filter has no title of its own.
		if( title.equals("") ) {
			title = getResources().getString(R.string.congo_shop_while_you_pump);
		}
		menuTitleView.setText(title);
		
		// The root level also sets up the no-thanks or checkout button and the scan button, which
		// appear only there.
		if( filter.equals("root") ) {
			
			String noThanks = getResources().getString(R.string.congo_menu_no_thanks);
			String checkout = getResources().getString(R.string.congo_menu_checkout);
			if(app.getSaleItems().isEmpty()) { 
				//We have no sells to submit, set the button text to no thanks
				 noButton.setText(noThanks);
			} else {
				//We are ready to split those sells with the convenience store, set button text appropriately
				 noButton.setText(checkout);				
			}
			
			noButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The action follows the label shown. No thanks goes to TransactionDetails
					// marked with this activity as caller and releases receivers; checkout just
					// moves on and leaves the cleanup to onDestroy.
					if (noButton.getText().equals(getResources().getString(R.string.congo_menu_no_thanks))) {
						Intent  i = new Intent(Menu.this, TransactionDetails.class);
						i.putExtra("callerActivity", Menu.class.getName());
						startActivity(i);
						
						// user chose to end the transaction with no thanks
						if (idleTimer != null) {
							idleTimer.cancel();
						}
						
						unregisterReceivers();
						Menu.this.finish();
					} else {
						// user has set up splitting sells, go to TD screen
						startActivity(new Intent(Menu.this, TransactionDetails.class));
					
						if (idleTimer != null) {
							idleTimer.cancel();
						}
						
						Menu.this.finish();
					}
				}
			});
			
			// The scan button shows only when the menu data enables scanning and the device has a
			// camera.
			if( app.getMenuData().isScanEnabled() ) {
				if(new CameraChecker(this).hasCamera() )
					scanBtn.setVisibility(View.VISIBLE);
				else
					scanBtn.setVisibility(View.INVISIBLE);
			} else {
				scanBtn.setVisibility(View.INVISIBLE);
			}
			
			menuHistory = new Stack<String>() ; // Maintain the navigation history.
			currentCategory = "root"; // On root,Current category is root
		}else{
			if(!isGoingBack){
				menuHistory.push(currentCategory); // Push current category
				currentCategory = filter; // Select the category to show
			}
		}
		
		// The raw entries for this filter. The click listener below indexes this list, not the
		// adapter's copy.
		List<JSONObject> sellsAtMenu = sellData.getFilter(filter).getSells();

		ArrayList <JSONObject> arlSellsAtMenu = new ArrayList <JSONObject> ();
		
		// Each entry is either a product, which has no gotofilter, or a link to a sub-category.
		// Both become a row with headline, body, image path, price and layout.
		for(JSONObject sell : sellsAtMenu) {
			JSONObject newSell = new JSONObject();
			
			try {
				String imagePath = basePath + "/"  + sell.getString("img"); // image path
				// For a product, the headline and price come from the sell record looked up by
				// sellid, and the price gets a dollar sign. The body, image and layout come from
				// the menu entry itself.
				if( sell.isNull("gotofilter") ) {
					String sellId = sell.getString("sellid");
					JSONObject sellDetails = sellData.getSell(sellId);
					
					newSell.put("headline", sellDetails.get("name"));
					
					newSell.put("body", sell.getString("body"));
					newSell.put("imgpath", imagePath);
					newSell.put("price", "$" + sellDetails.getString("price"));
	
					newSell.put("layout",  sell.getString("layout"));
				} else {
					// A category link shows its own headline and an empty price.
					newSell.put("headline", sell.getString("headline"));
					newSell.put("body", sell.getString("body"));
					newSell.put("imgpath", imagePath);
					newSell.put("price", "");
					newSell.put("layout", sell.getString("layout"));
				}
				
			} catch (JSONException e) {
				logger.info(logTag, "Error adding sell to menu", e);
			}
			// A row is added even when building it threw, so row positions always match indexes in
			// sellsAtMenu.
			arlSellsAtMenu.add(newSell);
		}
		
		menuList.setAdapter(new MenuItemAdapter(this, arlSellsAtMenu));
		
		menuList.setOnItemClickListener(new  
				
		    AdapterView.OnItemClickListener () {  
				public void onItemClick(
						AdapterView<?> parent,
						View view,
						int position,
						long id) {
					
					// Because the rows line up one-to-one, the clicked position picks the same
					// entry in the raw list. A product is sold and a category is opened.
					JSONObject sellDetails = sellsAtMenu.get(position);
					logger.debug(logTag, "postion: " + position);	
					try {
						if( sellDetails.isNull("gotofilter") ) {
							String sellId = sellDetails.getString("sellid");
							sellItem(sellId);
						} else {
							enterMenuLevel(sellDetails.getString("gotofilter"));
						}
					} catch (JSONException e) {
						logger.info(logTag, "Error setting up onclicklistener for menu item", e);
					}
				}  
		    });  
		logger.info(logTag);
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
	  // Request code 0 is the barcode scan started by the scan button; a cancelled scan does
	  // nothing.
	  if (requestCode == 0) {
	    if (resultCode == RESULT_OK) {
	    	String barcode = intent.getStringExtra("SCAN_RESULT");
	    	logger.debug(logTag, barcode);
	    	try {
	    		// The scanned barcode is used directly as the sell id, so it must match a key in
	    		// the menu sell data.
	    		sellItem(barcode);
	    	}
	    	catch(JSONException e) {	    		
	    		logger.info(logTag, "Error trying to sell item");
	    	}	    	
	    }	    
	  }
	}
	
	/** Initialize the menu screen from a bundle. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Nothing is set up when the app is not initialized; onResume and onStart check the same
		// flag.
		if(!app.isInitialized()) return;
		
		logger.warn(logTag);
		setContentView(R.layout.menu);


		activityContext = this;

		deviceInfo = DeviceInfo.getInstance(activityContext);  
		
		bkg = (RelativeLayout)findViewById(R.id.menu_relativelayout); 
        bkg.setOnTouchListener(this);
        
		menuHistory = new Stack<String>() ;
				
		img = (ImageView)findViewById(R.id.imageView1);
		img.setBackgroundResource(R.drawable.fueling_animation);
        fuelingAnim =(AnimationDrawable)img.getBackground();

		menuList = (ListView)findViewById(R.id.ListView_Menu);

		storeInfo = app.getStoreInfo();
				
		String basePathDir;
		CompanyInfo companyInfo = app.getCompanyInfo();  
		
		// The store file prefix wins over the company one; the image directory name comes from
		// whichever is found first.
		if(storeInfo != null && storeInfo.get("FilePrefix") != null) {
			basePathDir = storeInfo.get("FilePrefix");
		}
		else if(companyInfo != null && companyInfo.getFilePrefix()!= null){
			basePathDir = companyInfo.getFilePrefix();
		}
		else {
			basePathDir = null;
		}
		
		basePath = getCacheDir().toString() + "/" + basePathDir;
		transactionInfo = app.getTransactionInfo();
		
		menuTitleView = (TextView)findViewById(R.id.title2);

		noButton = (Button)findViewById(R.id.noButton);
		scanBtn = (Button)findViewById(R.id.scanButton);
		
		// In demo mode, listen for fueling status and let a tap on the fueling indicator stop fueling
		if(app.isDemoMode()) {
			if (deviceInfo.getFeatures().isFuelingStatusEnabled()) {
				registerReceiver(fuelingStatusReceiver, new IntentFilter("Fueling Status Update"), Context.RECEIVER_NOT_EXPORTED);
			}
			
			img.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	Intent intent = new Intent(Broadcasts.STOP_FUELING.getAction());
			    	sendBroadcast(intent);
			    }
			});
		}
		
		scanBtn.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {

			// Set before the scanner launches, because launching it pauses this activity and
			// onPause reads this flag.
			scanInProgress = true;
			Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
			intentScan.setClass(Menu.this, CaptureActivity.class);
			// Limits the ZXing scanner to product barcode formats.
			intentScan.putExtra("SCAN_MODE", "PRODUCT_MODE");
			startActivityForResult(intentScan, 0);
		}});
		
		//Register the listener to detect that Congo failed
		registerReceiver(congoFailureReceiver, new IntentFilter("congo failure"), Context.RECEIVER_NOT_EXPORTED);
		
		registerReceiver(finishMenuReceiver, new IntentFilter("Finish menu"), Context.RECEIVER_NOT_EXPORTED);
		
		registerReceiver(showReceiptReceiver, new IntentFilter("show receipt"), Context.RECEIVER_NOT_EXPORTED);
		
		//Register the listener to detect that the sell item was successful
		registerReceiver(sellItemResponseReceiver, new IntentFilter("Sell Item response"), Context.RECEIVER_NOT_EXPORTED);
		
		//Register the listener to pick up changes in resume status
		registerReceiver(resumingTransactionReceiver, new IntentFilter("resuming transaction"), Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(transactionResumedReceiver, new IntentFilter("transaction resumed"), Context.RECEIVER_NOT_EXPORTED);
	     this.receiptPending = false;

	}	
	
	@Override
	public void onDestroy() {
	   super.onDestroy();
	   
	   // Teardown repeats the timer and receiver cleanup; unregisterSafely makes repeating it
	   // harmless if an earlier path already did it.
	   if(idleTimer != null) {
		   idleTimer.cancel();
		   idleTimer = null;
	   }
	   
	   if(reconnectDialog != null) {
		   reconnectDialog.cancel();
		   reconnectDialog = null;
	   }

	   unregisterReceivers();
	   recycleView(findViewById(R.id.menu_relativelayout));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// user pressed the back key
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			// if we can go back within the menu, do so
			if (!menuHistory.isEmpty()) {
				showMenuLevel(menuHistory.pop(), true);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.congo_transaction_in_progress));
				builder.setMessage(getResources().getString(R.string.congo_cannot_come_back));
				builder.setPositiveButton(
						getResources().getString(R.string.congo_ok_button),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			// let the system handle any other key
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;	
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// The idle timer never survives a pause.
		if (idleTimer != null) {
			idleTimer.cancel();
			idleTimer = null;
		}

		String storeKey = app.getStoreInfo().get("StoreKey");
		String customerId = app.getTransactionInfo().get("CustomerId");
		String transactionNumber = app.getTransactionInfo().get("TransactionNumber");

		// suspend the transaction unless the pause was caused by opening the barcode scanner
		if (!scanInProgress) {
			if (super.suspendTransaction(transactionNumber, storeKey, customerId)) {
				pausedAt = System.currentTimeMillis();
				showTitle();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(!app.isInitialized()) return;

		logger.warn(logTag);

		// Returning from the scanner, or from any other pause, clears the flag so that the next
		// real pause suspends again.
		scanInProgress = false;
		
		// 0 is View.VISIBLE.
		noButton.setVisibility(0);
		sellData = app.getMenuData();
		
		// Any merchandise restriction disables the menu and sends the user straight to
		// TransactionDetails; sellItem checks the same value again.
		int restriction = Integer.parseInt(transactionInfo.get("MerchRestrictions"));		
		if (restriction > 0) {
			app.setMenuEnabled(false);
			Intent intent = new Intent(this, TransactionDetails.class);
			intent.putExtra("callerActivity", Menu.class.getName());
			startActivity(intent);
			
			unregisterReceivers();
			if (idleTimer != null) {
				idleTimer.cancel();
			}
			finish();
		}
		// all is well- create the menu
		else {
			try {
				// The menu is rebuilt from the root on every resume, which also resets the
				// navigation history. titleView has to be assigned before showFuelingComplete,
				// which writes to it.
				enterMenuLevel("root");
				titleView = (TextView) findViewById(R.id.title1);
	           
	            if(app.isFuelingComplete()) {
	            	showFuelingComplete();
					// if there is a timer running cancel it
					if (idleTimer != null) {
						idleTimer.cancel();
						idleTimer = null;
					}
	            	
					/* set the no button text to checkout until a split is made */
					 noButton.setText(getResources().getString(R.string.congo_menu_checkout));
	            } else {
	            	titleView.setText("Fueling...");
					// The fueling-complete receiver is registered only while fueling is still
					// running; if fueling already finished, the completed state is shown directly
					// above.
					registerReceiver(fuelingCompleteReceiver, new IntentFilter("fueling complete"), Context.RECEIVER_NOT_EXPORTED); 
	            }
			}
			catch (Exception e) {
				logger.info(logTag, "Error making menu", e);				
				app.setMenuEnabled(false);
				Intent intent = new Intent(this, TransactionDetails.class);
				intent.putExtra("callerActivity", Menu.class.getName());
				startActivity(intent);
				
				if (idleTimer != null) {
					idleTimer.cancel();
				}
				unregisterReceivers();
				finish();
			}
		}
		
		// A transaction suspended in onPause and not yet completed is resumed here. The reconnect
		// dialog appears at once if the app is already reconnecting.
		if(app.isSuspended() && !app.isCompleted()) {
			if (app.isReconnecting()) {
				showReconnectDialog();
			}
			
			String storeKey = app.getStoreInfo().get("StoreKey");
			String customerId = app.getTransactionInfo().get("CustomerId");
			String transactionNumber = app.getTransactionInfo().get("TransactionNumber");

			super.resumeTransaction(transactionNumber, storeKey, customerId);

			// The time spent in the background is added to both intervals, but only if this
			// activity recorded a suspend.
			if (pausedAt != null){
				statsTracker.addInterval(TrackingTypes.Timer.BACKGROUND_BEGIN_PURCHASE_RECEIPT_VIEW, System.currentTimeMillis() - pausedAt);
				statsTracker.addInterval(TrackingTypes.Timer.BACKGROUND_AUTH_COMPLETE_FUEL_COMPLETE, System.currentTimeMillis() - pausedAt);
			}
		}
	}
	    
	@Override
	public void onStart() {
		super.onStart();
		
		if(app.isInitialized()) {
			statsTracker.sendView(TrackingTypes.ScreenName.MENU_ITEM);
			isVisible = true;
			// Opens a receipt deferred by showReceiptReceiver while the activity was hidden,
			// closing any open dialog first.
			if (receiptPending) {
				if (alertDialog != null) {
					alertDialog.dismiss();
					alertDialog = null;
				}
				openReceipt(Menu.this);
			}
		}
	}
	
	@Override 
	public void onStop() {
		super.onStop();
		isVisible = false;
	}
    
	// Function for overriding the onTouch
	@Override
	public boolean onTouch(View v, MotionEvent me)
	{
	// Returning false leaves the touch unconsumed, so the layout's normal handling goes on.
	return false;
	}
		
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) 
	{  
	    super.onWindowFocusChanged(hasFocus);  
	    if(hasFocus)  
	    {  	
	    	// The animation is started here rather than in onCreate, because an AnimationDrawable
	    	// needs its view attached to a focused window to run.
	    	img = (ImageView)findViewById(R.id.imageView1);
			img.setBackgroundResource(R.drawable.fueling_animation);
	        fuelingAnim =(AnimationDrawable)img.getBackground();  
	        
	        if(app.isFueling()) { 

	        	if(!fuelingAnim.isRunning()) {
	        		fuelingAnim.start();
	        	}
	        }
	        else {
	        	
	        	if(fuelingAnim.isRunning()) {
	        		fuelingAnim.stop();
	        	}
	        	
	        	// When not fueling, the running animation is replaced by the fueling-complete
	        	// image.
	        	img.setBackgroundResource(R.drawable.fueling_complete_animation);
	        }
	    }  
	}
	
    /**
     * Show fueling complete in the status bar
     */
    private void showFuelingComplete() {        			    
    	// Stops the fueling animation and swaps in the complete image before any countdown starts.
    	if(fuelingAnim.isRunning()) {
    		fuelingAnim.stop();
    	}
    	
    	img.setBackgroundResource(R.drawable.fueling_complete_animation);
        
        // count down to the auto finalize time if one is set
        if (app.getAutoFinalizeTime() > 0) {
        	// Remaining time is the stored finalize time minus now. Example: a finalize time 50000
        	// ms after fueling ended, reached 5000 ms after it ended, leaves 45000 ms, counted in
        	// 1000 ms ticks shown in titleView.
        	long timer = app.getAutoFinalizeTime() - new Date().getTime();
        	fuelingTimer = new AutoFinalizeTimer(app, app.getFinalizeListener(), statsTracker, titleView, timer, 1000);
        	fuelingTimer.start();
        } else {
        	titleView.setText(getResources().getString(R.string.congo_fueling) + "complete");
        }
    }
    
	/**
	 * Shared by showTitle, showReconnectDialog and onDestroy; the synchronized methods keep the
	 * field check and clear together.
	 */
	private synchronized void dismissReconnectDialog(){
		if(reconnectDialog != null) {
			reconnectDialog.cancel();
			reconnectDialog = null;
		}
	}
	
    /**
     * Show the reconnect dialog
     */
	private synchronized void showReconnectDialog() {
		//Null out the last reconnect dialog and show the new one
		titleView.setVisibility(View.GONE);
		
		// Any earlier dialog is closed before the new one is built, so only one reconnect dialog
		// exists at a time.
		dismissReconnectDialog();
		
		//need to run on UI to never fail
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		        // Built inside runOnUiThread because the caller may not be on the UI thread.
		        reconnectDialog = new ProgressDialog(activityContext);
		     	reconnectDialog.setCancelable(false);
		     	reconnectDialog.setMessage(activityContext.getResources().getString(R.string.congo_reconnecting_transaction));
		     	reconnectDialog.show();
		     }
		});
	}
		
	@SuppressWarnings("unchecked")
	private void sellItem(String barCode) throws JSONException {
		// The code is a sell id from a menu row or a scanned barcode; an unknown one gives the
		// unavailable error.
		JSONObject item = sellData.getSell(barCode);	
				
		if (item == null)  {
			showErrorDialog(ErrorCode.ITEM_ERROR_UNAVAILABLE);
			return;
		}
		
		// Checked again here because barcode scans reach this method without going through
		// onResume.
		int restrictions = Integer.parseInt(transactionInfo.get("MerchRestrictions"));
		
		if (restrictions > 0) {
			showErrorDialog(ErrorCode.ITEM_ERROR_RESTRICTED);
			return;
		}
		
		// Amounts are compared in cents, with tax as a fraction. Example: price 2.50 becomes 250,
		// and tax 0.08 gives a total of 270.
		Double price = Double.parseDouble(item.getString("price")) * 100;
		Double tax = Double.parseDouble(transactionInfo.get("MaxTaxReserve"));
		Double totalPrice = price + (price * tax);
		
		Double amountLeft = 0.0;
				
		// while fueling, items are sold up to the merchandise auth limit
		if(app.isFueling()) {
			// While fueling, only the merchandise limit counts. Example: a limit of 20 gives 2000,
			// less the items already sold; a 270 item fits when 270 or more is left.
			amountLeft = Double.parseDouble(transactionInfo.get("MerchAuthLimit")) * 100;
			amountLeft = amountLeft - app.getItemsTotal();
		} 
		// otherwise fueling and items sold reduce the overall auth amount
		else {
			// After fueling, the total authorization in cents is reduced by the TotalFuelInCents
			// value held in totalGallons and by the items already sold.
			Double totalAuthLimit = Double.parseDouble(transactionInfo.get("TotalAuthLimit")) * 100;
			
			Double totalGallons = Double.parseDouble(app.getFuelingInfo().get("TotalFuelInCents"));
			
			// amount we have authed
			amountLeft = totalAuthLimit;
			// subtract fueling cost
			amountLeft = amountLeft - totalGallons;
			// subtract items cost
			amountLeft = amountLeft - app.getItemsTotal();
		}
		
		// An item whose cost is exactly equal to what remains is still allowed.
		if(totalPrice <= amountLeft) {

			JSONObject sellsAtMenu = new JSONObject();
			sellsAtMenu.put("name", item.get("name"));
			sellsAtMenu.put("price", price);
			sellsAtMenu.put("isPrice", true);
			
			// Marked as a car wash when the sell id contains wash in any letter case.
			sellsAtMenu.put("sellCarWash",StringUtils.containsIgnoreCase(barCode, "wash"));
			
			// Items with no carwash entry fall back to null.
			try {
				sellsAtMenu.put("carwash", item.getString("carwash"));
			}
			catch(Exception e) {
				sellsAtMenu.put("carwash", null);
			}
						
			// The current line number goes into both the stored sale and the request; the response
			// receiver uses it to set the serial number or remove the line.
			sellsAtMenu.put("mobileLineNumber", app.getMobileLineNumber());
			
			app.addSell(sellsAtMenu);
			
			String storeKey = app.getStoreInfo().get("StoreKey");
			HashMap<String,String> transInfo = app.getTransactionInfo();

			List<NameValuePair> urlParms = new ArrayList<NameValuePair>();
			urlParms.add(new BasicNameValuePair("TransactionId", transInfo.get("TransactionNumber")));
			urlParms.add(new BasicNameValuePair("CustomerId", app.getTransactionInfo().get("CustomerId")));
			urlParms.add(new BasicNameValuePair("UnitPrice", item.getString("price")));
			urlParms.add(new BasicNameValuePair("ItemExternalId", item.getString("ItemExternalID")));
			urlParms.add(new BasicNameValuePair("MobileLineNumber", Integer.toString(app.getMobileLineNumber())));
			urlParms.add(new BasicNameValuePair("SequenceNumber", SequenceNumbers.next()));
			
			// The counter moves on only after the request has used the current value, so each sale
			// gets its own line number.
			app.incrementMobileLineNumber();
			
			// In demo mode the request becomes a local broadcast with each parameter as a string
			// extra; otherwise it goes to the site through a web service task on the thread pool.
			if(app.isDemoMode()) {
				Intent intent = new Intent(Broadcasts.SELL_ITEM.getAction());
				//Convert the parameters to intent extras
				for (NameValuePair value : urlParms) {
					intent.putExtra(value.getName(), value.getValue());
				}
				
				sendBroadcast(intent);
			}
			else {
				new WebServiceTask(this, app).executeOnExecutor(
						WebServiceTask.THREAD_POOL_EXECUTOR, 
						Commands.AnswerType.SELL_ITEM.getCommand(), 
						Commands.CommandType.COMMAND_TYPE_TO_SITE, 
						storeKey, 
						urlParms);
			}
			
			//Exit this activity and go back to transaction details
			finish();
			unregisterReceivers();
			startActivity(new Intent(Menu.this, TransactionDetails.class));
		
			// The sale is tracked under the item name once it has been sent.
			statsTracker.sendEvent(TrackingTypes.Category.ITEM, TrackingTypes.Event.SELL_ITEM,
					item.get("name").toString(), 0);
			
		}
		// amount is over the auth limit
		else {
			// Over the limit, the auth-exceeded error dialog takes the user to TransactionDetails
			// when dismissed. The stats event records the amount that was left.
			showErrorDialog(ErrorCode.ITEM_ERROR_AUTH_FUELED);
			
			statsTracker.sendEvent(TrackingTypes.Category.ITEM, TrackingTypes.Event.AUTH_AMOUNT_REACHED,
					"Aval Auth - " + amountLeft, 0);
		}
	}
	
	/*
	 * Unregister the given receiver, ignoring it if it is not registered
	 */
	private void unregisterSafely(BroadcastReceiver receiver, String receiverName) {
	    // Unregistering a receiver that is not registered throws IllegalArgumentException, which
	    // is ignored so that this can run more than once.
	    try
	    {
	    	logger.warn(logTag, "Unregistering receiver: " + receiverName);
	        unregisterReceiver(receiver);
	    }
	    // the receiver was not registered
	    catch (IllegalArgumentException e)
	    {
	    }
	}
	
	/*
	 * Unregister all our broadcast receivers
	 */
	private void unregisterReceivers() {
        //Unregister all the listeners when we're done with them 
		unregisterSafely(sellItemResponseReceiver, "sellItemRespond");
		unregisterSafely(fuelingCompleteReceiver, "fuelReceiver");
		unregisterSafely(congoFailureReceiver, "failReceiver");				
		unregisterSafely(finishMenuReceiver, "finishReceiver");
		unregisterSafely(showReceiptReceiver, "showReceipt");
		unregisterSafely(transactionResumedReceiver, "transactionResumed");
		unregisterSafely(resumingTransactionReceiver, "resumingTransaction");
		
		// The timers are cancelled but the fields keep their references.
		if (fuelingTimer != null) {
			fuelingTimer.cancel();
		}
		
		if(idleTimer != null) {
			idleTimer.cancel();
		}
	}
}
