/*
 * Shows a waiting screen while company info and then the menu are fetched, then opens
 * ProfileActivity. If the app is initialized and a network is available, startDownload registers a
 * receiver and runs LoadProfileTask with the company code. The task's finishLoad starts a
 * MenuDownloadTask only when handleLoadResult accepts the result. ProfileActivity opens only when
 * a broadcast with the action "Done downloading files" reaches the receiver, which also marks the
 * app's data as loaded.
 */
package com.norsarel.conveniencego.profile.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.common.ErrorMessages;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.util.NetworkUtils;
import com.norsarel.conveniencego.webservice.CompanyInfoTask;
import com.norsarel.conveniencego.webservice.MenuDownloadTask;

public class CongoProfileActivity extends BaseActivity {
	
	/**
	 * Set to this activity in onCreate and passed to handleLoadResult; it stays null when the app
	 * is not initialized.
	 */
	private Context context;
	private DiagnosticLogger logger = DiagnosticLogger.getInstance();
	private final String tag = CongoProfileActivity.class.getSimpleName();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(app.isInitialized()) {
			setContentView(R.layout.congo_loading_wait);
			logger.debug(tag, "onCreate Loading()");
			context = this;
			if (NetworkUtils.isNetworkAvailable(this)){
				startDownload();
			}
			else{
				// Without a network nothing is downloaded, and the OK button simply closes this
				// screen.
				AlertDialog.Builder dialog = ErrorMessages.getInstance().buildErrorDialog(ErrorCode.NO_NETWORK_CONNECTION, this);
				dialog.setPositiveButton(getResources().getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.cancel();
						CongoProfileActivity.this.finish();
						}
					});
				dialog.create().show();
			}
		}
		
	}
	
	private void startDownload(){
		// The receiver is registered before the task starts, so a broadcast sent at the end of the
		// chain cannot arrive before anyone listens; not exported means only this app's broadcasts
		// reach it.
		registerReceiver(downloadReceiver, new IntentFilter("Done downloading files"), Context.RECEIVER_NOT_EXPORTED);
		if(app.isInitialized()) {
			String[] array = { app.getCompanyCode() };
			LoadProfileTask task = new LoadProfileTask();
			task.executeOnExecutor(LoadProfileTask.THREAD_POOL_EXECUTOR, array);
		}
		
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	app.setDataLoaded(true);
        	startActivity(new Intent(CongoProfileActivity.this, ProfileActivity.class));
			finish();
        }  
    };
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// Throws IllegalArgumentException when startDownload never ran, as on the no-network
			// or uninitialized paths, so that case is ignored.
			unregisterReceiver(downloadReceiver);
		}catch(IllegalArgumentException ex){
			// nothing to do here
		}
	}
    
	class LoadProfileTask extends CompanyInfoTask {
		@Override
		protected Boolean doInBackground(String... params) {
			return loadCompanyInfo(params);
		}

		@Override
		protected void onPostExecute(Boolean result){
			finishLoad(result);
		}

		@Override
		protected Boolean loadCompanyInfo(String... params) {
			CongoProfileActivity.this.logger.warn(CongoProfileActivity.this.tag);
			return super.loadCompanyInfo(params);
		}

		@Override
		protected void finishLoad(Boolean result) {
			CongoProfileActivity.this.logger.warn(CongoProfileActivity.this.tag);
			super.finishLoad(result);
			// The menu download starts only when handleLoadResult returns true; it gets the app,
			// the cache directory path and the id of the wait title view.
			if(handleLoadResult(result, CongoProfileActivity.this, app, context, getException())) {
				MenuDownloadTask menuDownloadTask = new MenuDownloadTask(CongoProfileActivity.this);
				menuDownloadTask.executeOnExecutor(MenuDownloadTask.THREAD_POOL_EXECUTOR, app, getCacheDir().toString(), R.id.congo_wait_title);

			}
		}
	}
}
