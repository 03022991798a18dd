/*
 * Finds the store for a scanned QR code or a chosen pump, then sends the user on to VerifyPump or
 * back to CongoPAPActivity. onCreate picks the request parameters and registers four broadcast
 * receivers. It then either loads cached company, store and menu data through loadDemoData or
 * starts a WebServiceTask lookup. Progress is signalled only by broadcast actions: "download
 * graphics and files" starts a MenuDownloadTask, "Done downloading files" moves on to VerifyPump,
 * and "congo failure" returns home. The done and fail receivers unregister every receiver before
 * leaving, and onDestroy does so again.
 */
package com.norsarel.conveniencego.pap.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.common.Commands;
import com.norsarel.conveniencego.core.model.CompanyInfo;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.session.FileHelper;
import com.norsarel.conveniencego.util.DeviceInfo;
import com.norsarel.conveniencego.util.SequenceNumbers;
import com.norsarel.conveniencego.analytics.TrackingTypes;
import com.norsarel.conveniencego.demo.DemoDataStore;
import com.norsarel.conveniencego.demo.DemoService;
import com.norsarel.conveniencego.webservice.MenuDataParser;
import com.norsarel.conveniencego.webservice.MenuDownloadTask;
import com.norsarel.conveniencego.webservice.WebServiceTask;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * This activity looks up the store data for a scanned QR code or pump. The
 * data is either loaded from the local cache or requested through the
 * WebServiceTask, after which the user continues to VerifyPump.
 * 
 */
public class WaitViewScan extends BaseActivity {

	/** Shared DiagnosticLogger instance. */
	private DiagnosticLogger logger = DiagnosticLogger.getInstance();

	/** Identifier for this class to use in logging. */
	private final String tag = WaitViewScan.class.getSimpleName();

	/** Helper for building file paths and closing streams. */
	private FileHelper fileManager;
	
	/**
	 * Kept so that onPause and the back key can cancel a download that is still running; it stays
	 * null until the download broadcast arrives.
	 */
	private MenuDownloadTask downloadTask;
	
	/**
	 * Cache directory captured in onCreate and handed to MenuDownloadTask as its download target.
	 */
	private String cachePath;

	/** Set when the cached company, store or menu data could not be loaded. */
	private boolean demoDataFailed;

	/**
	 * BroadcastReceiver that starts the asynchronous MenuDownloadTask.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			resumeSession();
			downloadTask = new MenuDownloadTask(WaitViewScan.this);
			// The menu download runs on the shared thread pool executor rather than the serial
			// default, so it does not wait behind other AsyncTasks.
			downloadTask.executeOnExecutor(MenuDownloadTask.THREAD_POOL_EXECUTOR, app, cachePath, R.string.title);
		}
	};

	/**
	 * BroadcastReceiver that shows the message passed in the broadcast as a
	 * Toast.
	 */
	private BroadcastReceiver toastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, intent.getExtras().getString("ToastMessage"), Toast.LENGTH_LONG).show();
		}

	};

	/**
	 * BroadcastReceiver that unregisters the receivers, saves the demo company
	 * data if needed and continues to VerifyPump.
	 */
	private BroadcastReceiver doneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			logger.verbose(tag, "done downloading files... going to verify pump");

			// Unregistering first means no later broadcast can restart a download or trigger a
			// second navigation after this activity has started leaving.
			unregisterReceivers();

			//Check for demo site & save company if needed
			if (app.isDemoMode()) {
				// This reads the company, store, tag and URL from app, so it must run before
				// app.reset() clears that state.
				saveCompanyAndStore(app.getCompanyInfo(), app.getStoreInfo());
				restartDemoService(WaitViewScan.this);
			}

			app.reset();

			Intent i = new Intent(WaitViewScan.this, VerifyPump.class);
			startActivity(i);
			finish();
		}
		
		private void saveCompanyAndStore(CompanyInfo companyInfo, Map<String, String> storeData) {
			DeviceInfo deviceInfo = DeviceInfo.getInstance(app.getContext());

			saveDemoData(app.getTagId(), companyInfo, storeData);

			//Save store data
			deviceInfo.saveStore(app.getCompanyCode(), storeData.get("StoreKey"),
					storeData.get("StoreName"), storeData.get("City"), storeData.get("AddressLine1"),
					storeData.get("State"), storeData.get("Postal"), storeData.get("LoyaltyEnabled"),
					storeData.get("CreditProcessingMode"));

			//Save pump data
			if (!StringUtils.isEmpty(app.getTagId())) {
				//If this QR code hasn't been saved before
				if (!deviceInfo.hasQrCode(app.getTagId())) {
					// LinkedHashSet keeps the pump number first and the scanned URL second; if
					// both values are equal, only one entry is stored.
					Set<String> set = new LinkedHashSet<String>() {

						// Needed because the anonymous subclass inherits Serializable from
						// HashSet.
						private static final long serialVersionUID = 1L;

						{
							add(app.getStoreInfo().get("Pump"));
							add(app.getScannedUrl());
						}
					};

					//Save the pump and scanned URL
					deviceInfo.savePumpData(app.getTagId(), set);
				}
			}
		}
		
		private void saveDemoData(String qrCode, CompanyInfo companyInfo, Map<String, String> storeData) {
			logger.warn(tag);
			try {
				DemoDataStore sharedData = DemoDataStore.forCompany(app.getContext(), companyInfo.getCode());
				//Save company
				sharedData.saveCompany(qrCode, companyInfo);
				//Save store
				sharedData.saveStore(qrCode, storeData);
			} catch (IOException e) {
				// The write failure is only logged, so doneReceiver still goes on to VerifyPump
				// with nothing cached for this company.
				logger.info(tag, "Error writing serialized company object to disk", e);
			} finally {
				logger.info(tag);
			}
		}
	};

	/**
	 * BroadcastReceiver that returns the user to the CongoPAPActivity with an
	 * error message when a failure is broadcast.
	 */
	private BroadcastReceiver failReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent in) {
			logger.warn(tag);
			unregisterReceivers();

			// Display message on HomeScreen
			Bundle extras = in.getExtras();
			Intent i = new Intent(WaitViewScan.this, CongoPAPActivity.class);
			if (extras != null) {
				if (extras.get("isError") != null) {
					if (extras.getBoolean("isError")) {
						// Extras are copied only when the broadcast carries isError set to true.
						// The three putExtra calls below then overwrite any copied keys of the
						// same name. A failure sent by loadDemoData has no extras, so only
						// finished, dialogType and messageType reach the home screen.
						i.putExtras(extras);
					}
				}
			}
			i.putExtra("finished", true);
			i.putExtra("dialogType", "error");
			i.putExtra("messageType", "invalid result");
			logger.debug(tag, "Failure WaitViewScan, going back");

			startActivity(i);
			finish();
		}
	};

	/**
	 * Initializes the WaitViewScan Activity.
	 * <p>
	 * Calls the onCreate() method of the BaseActivity.
	 * <p>
	 * Initializes the Layout of the activity and registers the broadcast
	 * receivers.
	 * <p>
	 * If the company and QR code are already known, the cached data is loaded
	 * and the user is forwarded to the VerifyPump activity. Otherwise the store
	 * data is requested from the server.
	 * <p>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Complete initialization only when the application is ready
		if (app.isInitialized()) {

			fileManager = FileHelper.getInstance(app.getContext());

			// Set activity's layout page
			try {
				// A layout failure is logged and rethrown as a RuntimeException, so the activity
				// never runs with no view.
				setContentView(R.layout.wait_view_scan);
			} catch (Exception ex) {
				logger.warn(tag, "Error", ex);
				throw new RuntimeException("Error", ex);
			}

			// The cache path is read here, after the layout has loaded.
			cachePath = getCacheDir().toString();

			final String storeLookupCommand;
			List<NameValuePair> lookupParams = new ArrayList<NameValuePair>();
			//Determine which store data web service is needed
			if (app.isQrCodeScanned()) {
				storeLookupCommand = Commands.AnswerType.STORE_BY_QRCODE.getCommand();

				lookupParams.add(new BasicNameValuePair("QRCode", app.getTagId()));
				lookupParams.add(new BasicNameValuePair("Company", app.getCompanyCode()));
				lookupParams.add(new BasicNameValuePair("ScannedUrl", app.getScannedUrl()));
				lookupParams.add(new BasicNameValuePair("SequenceNumber", SequenceNumbers.next()));
			} else {
				storeLookupCommand = Commands.AnswerType.STORE_BY_PUMP.getCommand();

				lookupParams.add(new BasicNameValuePair("Company", app.getCompanyCode()));
				lookupParams.add(new BasicNameValuePair("StoreExternalID", app.getStoreId()));
				lookupParams.add(new BasicNameValuePair("PumpNumber", app.getPumpNumber()));
				lookupParams.add(new BasicNameValuePair("SequenceNumber", SequenceNumbers.next()));
			}

			// All receivers are registered before any cache load or lookup starts, because
			// loadDemoData may broadcast "congo failure" straight away and that must reach
			// failReceiver. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
			registerReceiver(downloadReceiver, new IntentFilter("download graphics and files"), Context.RECEIVER_NOT_EXPORTED);
			registerReceiver(failReceiver, new IntentFilter("congo failure"), Context.RECEIVER_NOT_EXPORTED);
			registerReceiver(doneReceiver, new IntentFilter("Done downloading files"), Context.RECEIVER_NOT_EXPORTED);
			registerReceiver(toastReceiver, new IntentFilter("ToastMessage"), Context.RECEIVER_NOT_EXPORTED);

			DeviceInfo deviceInfo = DeviceInfo.getInstance(app.getContext());
			
			//If using demo site, data might be obtained from cache 
			if (app.isDemoMode()) {
				logger.warn(tag, "Demo site (QR code): " + app.getTagId());
				logger.warn(tag, "Demo site (company code): " + app.getCompanyCode());

				// In demo mode the lookup parameters travel as extras on the done broadcast, each
				// name mapped to its value.
				Intent intent = new Intent("Done downloading files");

				for (NameValuePair param : lookupParams) {
					intent.putExtra(param.getName(), param.getValue());
				}

				// The cache is used when the company and this QR code were saved before. Failing
				// that, it is used when the company is known and a pump number was chosen. A
				// failed load never sends the done broadcast, because loadDemoData has already
				// sent the failure.
				if (deviceInfo.hasCompany(app.getCompanyCode()) && deviceInfo.hasQrCode(app.getTagId())) {
					loadDemoData();
					if (!demoDataFailed) {
						sendBroadcast(intent);
					}
				} else if (deviceInfo.hasCompany(app.getCompanyCode()) && !StringUtils.isEmpty(app.getPumpNumber())) {
					loadDemoData();
					if (!demoDataFailed) {
						sendBroadcast(intent);
					}
				} else {
					// With no usable cache, DemoService is stopped and the store is requested from
					// the server.
					stopService(new Intent(this, DemoService.class));
					new WebServiceTask(this, app).executeOnExecutor(WebServiceTask.THREAD_POOL_EXECUTOR,
							storeLookupCommand, Commands.CommandType.COMMAND_TYPE_LOOKUP, "NA", lookupParams);
				}
			//Try to get company from cache 
			} else if (deviceInfo.hasCompany(app.getCompanyCode()) && deviceInfo.hasQrCode(app.getTagId())) {
				// Outside demo mode the cache is tried only when both the company and the QR code
				// are known. The done broadcast here carries no extras.
				loadDemoData();
				if (!demoDataFailed) {
					sendBroadcast(new Intent("Done downloading files"));
				}
			//Get company from server
			} else {
				stopService(new Intent(this, DemoService.class));
				new WebServiceTask(this, app).executeOnExecutor(WebServiceTask.THREAD_POOL_EXECUTOR,
						storeLookupCommand, Commands.CommandType.COMMAND_TYPE_LOOKUP, "NA", lookupParams);
			}
		}
	}

	/**
	 * Loads the saved company and store for the current company code into app and marks the data
	 * loaded. It then parses menu_data.xml from cacheDir/companyCode/StoreKey. For company "C1"
	 * and StoreKey "S9", the path is cache/C1/S9/menu_data.xml. Any error sets demoDataFailed and
	 * broadcasts "congo failure", and onCreate checks that flag before broadcasting success.
	 */
	private void loadDemoData() {
		logger.warn(tag);
		FileInputStream resource = null;
		try {
			DemoDataStore sharedData = DemoDataStore.forCompany(app.getContext(), app.getCompanyCode());

			//Load shared company and store data
			CompanyInfo companyInfo = DemoDataStore.forCompany(app.getContext(), app.getCompanyCode()).loadCompany();
			Map<String, String> storeData = sharedData.loadStore();

			app.setCompanyInfo(companyInfo);
			// The cast needs loadStore to return a HashMap. Any other Map type throws
			// ClassCastException, which the general catch below turns into a failure.
			app.setStoreAttributes((HashMap<String, String>) storeData);
			app.setDataLoaded(true);

			String storeTag = storeData.get("StoreKey");
			String appCacheDir = app.getContext().getCacheDir().getAbsolutePath();

			String menuDataPath = fileManager.joinPath(appCacheDir,
					app.getCompanyCode(), storeTag);

			resource = new FileInputStream(new File(menuDataPath,
					"menu_data.xml"));

			MenuDataParser menuParser = new MenuDataParser(resource);
			menuParser.run();

			// An unfinished parse is treated the same as an errored one, so partial menu data is
			// never stored in app.
			if (!menuParser.isFinished() || menuParser.isErrored()) {
				throw new Exception("Error loading menu data!");
			}

			app.setMenuData(menuParser.getMenuData());
		} catch (FileNotFoundException e) {
			logger.info(tag, "Error loading the demo data", e);
			demoDataFailed = true;
			sendBroadcast(new Intent("congo failure"));
		} catch (Exception e) {
			logger.info(tag, "Error loading the demo data", e);
			demoDataFailed = true;
			sendBroadcast(new Intent("congo failure"));
		} finally {
			// resource is still null when the failure happened before the file was opened.
			fileManager.close(resource);
			logger.warn(tag, "Loaded company and location");
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The screen view is sent only when onCreate finished initializing.
		if (app.isInitialized()) {
			statsTracker.sendView(TrackingTypes.ScreenName.LOADING_CONFIGURATION);
		}
	}

	/**
	 * Android callback on transition from top of screen.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// The task is cancelled only when the activity is finishing, so a pause caused by another
		// screen leaves the download running.
		if (this.isFinishing() && downloadTask != null && !downloadTask.isCancelled()) {
			downloadTask.cancel(true);
			logger.debug(tag, "The file download Task has been canceled");
		}
	}

	/**
	 * Helper method to hide broadcast receiver release errors specific to
	 * Android platform.
	 * 
	 * @param receiver
	 *            the broadcast receiver to be released by this application.
	 * @param alternateTag
	 *            name of the broadcast receiver; currently unused.
	 */
	private void unregisterQuietly(BroadcastReceiver receiver,
			final String alternateTag) {
		// unregisterReceivers runs from the done or fail receiver and again from onDestroy. It
		// also runs when onCreate never registered anything. The platform throws
		// IllegalArgumentException for a receiver that is not registered, which this catch
		// absorbs.
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// receiver was not registered
		}
	}

	/**
	 * Unregisters all broadcast receivers.
	 */
	private void unregisterReceivers() {
		unregisterQuietly(toastReceiver, "toastMessage");
		unregisterQuietly(downloadReceiver, "locationReceiver");
		unregisterQuietly(failReceiver, "failReceiver");
		unregisterQuietly(doneReceiver, "doneFiles");
	}

	/**
	 * Handles the back key by cancelling the download and returning to the
	 * CongoPAPActivity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue;
		// Back cancels any running download, returns home with finished set, and then still passes
		// the event to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Cancel the download task if Back was pressed before it completed
			if (downloadTask != null && !downloadTask.isCancelled()) {
				downloadTask.cancel(true);
				logger.debug(tag, "The file download Task has been canceled");
			}

			Intent i = new Intent(this, CongoPAPActivity.class);
			i.putExtra("finished", true);
			startActivity(i);
			finish();
			retValue = super.onKeyDown(keyCode, event);
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}

	/**
	 * Upon destruction, the broadcast receivers are unregistered.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// This covers the case where the activity is destroyed before a done or fail broadcast
		// arrives.
		unregisterReceivers();
	}
}
