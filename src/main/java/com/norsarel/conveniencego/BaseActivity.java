/*
 * Base screen for the SDK's activities. On create it binds the shared AppController; once that
 * controller is initialized it logs heap use, gets the analytics tracker and reads email extras
 * from the launching intent, and on start it refreshes the session. Subclasses call it to suspend
 * or resume a transaction, which sends the command through a WebServiceTask or, in demo mode,
 * drives DemoService instead. It also sends receiver registration below Android 13 through a
 * not-exported path, and offers helpers to strip view trees, open the receipt screen and
 * unregister receivers without throwing.
 */
package com.norsarel.conveniencego;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.common.Commands.AnswerType;
import com.norsarel.conveniencego.common.Commands.CommandType;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.session.StackTracer;
import com.norsarel.conveniencego.demo.Broadcasts;
import com.norsarel.conveniencego.demo.DemoService;
import com.norsarel.conveniencego.pap.activities.ReceiptView;
import com.norsarel.conveniencego.pap.activities.RollbackDiscountActivity;
import com.norsarel.conveniencego.util.EmailValidator;
import com.norsarel.conveniencego.util.HeapLogger;
import com.norsarel.conveniencego.util.HeapStatistics;
import com.norsarel.conveniencego.util.SequenceNumbers;
import com.norsarel.conveniencego.analytics.AnalyticsManager;
import com.norsarel.conveniencego.webservice.WebServiceTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BaseActivity extends FragmentActivity {

	/**
	 * Read once per process; every version check in this class compares against it.
	 */
	private static final int sdkVersion = android.os.Build.VERSION.SDK_INT;
  private StackTracer tracer;
  private HeapLogger heapLogger;
  private DiagnosticLogger logger = DiagnosticLogger.getInstance();
  private final String className = BaseActivity.class.getName();
  protected AnalyticsManager statsTracker;
  protected AppController app;

  protected void restartDemoService(Context context) {
    stopService(new Intent(context, DemoService.class));
    startService(new Intent(context, DemoService.class));
  }

  /**
   * Registers a receiver that only this app's broadcasts reach. Android 13 and later enforce the
   * not-exported flag. Earlier versions ignore it (and before Android 8 take no flags), so there
   * the receiver requires a signature permission that only this app holds.
   */
  public static Intent registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
    if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
      return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
    return context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
  }

  /**
   * The SDK's screens register their receivers as not exported, which below Android 13 takes
   * the form of registerNotExported.
   */
  @Override
  public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
    if (sdkVersion < Build.VERSION_CODES.TIRAMISU) {
      return registerNotExported(this, receiver, filter);
    }
    return super.registerReceiver(receiver, filter, flags);
  }

  /**
   * Needs onCreate to have run, since app and tracer are set there. A sequence number is taken on
   * every call, demo mode included. In live mode the RESUME_TRANSACTION command goes to the site
   * on the shared thread pool; in demo mode a background thread starts DemoService, pauses, then
   * broadcasts the resume action.
   */
  protected void resumeTransaction(String transactionId, String company, String customerId) {
    
    String command = AnswerType.RESUME_TRANSACTION.getCommand();
    
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("TransactionId", transactionId));
    params.add(new BasicNameValuePair("CustomerId", customerId));
    params.add(new BasicNameValuePair("SequenceNumber", SequenceNumbers.next()));
    
    if (app.isDemoMode()) {
      logger.warn(className, "Demo mode resuming of transaction");
      final Activity activity = this;
      Thread demoResume = new Thread() {
        @Override
        public void run() {
          logger.error(className, "Restarting DemoService");
          
          // The service start is requested before the broadcast, with the pause in between, so the
          // resume broadcast follows the start request.
          startService(new Intent(activity, DemoService.class));
          tracer.sleep(1);

          logger.error(className, "Sending RESUME_TRANSACTION to DemoService");
          sendBroadcast(new Intent(Broadcasts.RESUME_TRANSACTION.getAction()));
        }
      };
      demoResume.start();
    } else {
      new WebServiceTask(this, app).executeOnExecutor(WebServiceTask.THREAD_POOL_EXECUTOR, command, CommandType.COMMAND_TYPE_TO_SITE, company, params);
    }
  }

	/**
	 * Returns false and sends nothing when the activity is finishing or either id is null; company
	 * is not checked. These checks come before a sequence number is taken, so a rejected call uses
	 * none. In demo mode suspending only stops DemoService; otherwise the command goes to the
	 * site, and true is returned without waiting for its answer.
	 */
	protected boolean suspendTransaction(String transactionId, String company, String customerId) {

		if (isFinishing()) {
			return false;
		}

		String command = AnswerType.SUSPEND_TRANSACTION.getCommand();

		if (transactionId == null || customerId == null) {
			return false;
		}

    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("TransactionId", transactionId));
    params.add(new BasicNameValuePair("CustomerId", customerId));
    params.add(new BasicNameValuePair("SequenceNumber", SequenceNumbers.next()));

		if (app.isDemoMode()) {
			stopService(new Intent(this, DemoService.class));
			logger.warn(className, "Demo mode suspending of transaction");
		} else {
			new WebServiceTask(this, app).executeOnExecutor(WebServiceTask.THREAD_POOL_EXECUTOR, command, CommandType.COMMAND_TYPE_TO_SITE, company, params);
		}
		return true;
	}

  @Override
  protected void onDestroy() {
    // heapLogger is set in onCreate, so this relies on onCreate having run first.
    heapLogger.log(className, buildHeapMessage("onDestroy():") + new HeapStatistics(getApplicationContext()).getSummary());

    super.onDestroy();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    app = AppController.getInstance();
    heapLogger = new HeapLogger(app);
    tracer = new StackTracer();

    // Everything in this block is skipped while the controller is not initialized, so statsTracker
    // stays null in that case.
    if (app.isInitialized()) {
      heapLogger.log(className, buildHeapMessage("onCreate():") + new HeapStatistics(getApplicationContext()).getSummary());

      statsTracker = AnalyticsManager.getInstance(this);

      Bundle extras = getIntent().getExtras();
      EmailValidator.readExtras(extras);
    }
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // A restored screen whose app state is not initialized is closed rather than shown.
    if (!app.isInitialized()) {
      finish();
    }
  }

  @Override
  protected void onStart() {
      super.onStart();
      if (app.isInitialized()) {
          resumeSession();
      }
  }

  protected void resumeSession() {

    // Checked again so that a direct call from a subclass does nothing before initialization. A
    // pending email is saved before the required-email check runs.
    if (app.isInitialized()) {
      app.refreshSession();

      EmailValidator.savePendingEmail(this);
      EmailValidator.checkRequiredEmail(this);
    }
  }

  /**
   * Uses the runtime class, so a ReceiptView at "onCreate():" gives "#### ReceiptView.onCreate():
   * Heap utilization statistics [MB] #### ---> ".
   */
  private String buildHeapMessage(String callback) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("#### ");
    buffer.append(this.getClass().getSimpleName());
    buffer.append(".");
    buffer.append(callback);
    buffer.append(" Heap utilization statistics [MB] #### ---> ");

    return buffer.toString();
  }

  protected void clearBackground(View v) {
    // Before Jelly Bean the background is removed from the view; from Jelly Bean on it stays set
    // and only its callback to the view is cleared. That later branch needs a non-null background,
    // which recycleView checks first.
    if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
      v.setBackgroundDrawable(null);
    } else {
      v.getBackground().setCallback(null);
    }
  }

  /**
   * Walks the tree depth first, clearing each background, and empties each ViewGroup after its
   * children are done. AdapterView is excluded because its removeAllViews throws
   * UnsupportedOperationException, so its children are not visited either.
   */
  protected void recycleView(View view) {
    if (view != null) {
      if (view.getBackground() != null) {
        clearBackground(view);
      }
      if (view instanceof ViewGroup && !(view instanceof AdapterView<?>)) {
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
          recycleView(((ViewGroup) view).getChildAt(i));
        }
        ((ViewGroup) view).removeAllViews();
      }
    }
  }

  public void openReceipt(Activity activity) {
    // A summary with a rollback discount leads to the rollback screen; otherwise the
    // history-receipt flag is cleared and the receipt opens. Either way this screen finishes, and
    // the given activity serves only as the intent's context.
    if (app.getLineItemSummary() != null && app.getLineItemSummary().hasRollbackDiscount()) {
      startActivity(new Intent(activity, RollbackDiscountActivity.class));
      finish();
    } else {
      app.setHistoryReceipt(false);
      startActivity(new Intent(activity, ReceiptView.class));
      finish();
    }
  }

  /**
   * Try unregister receiver without exception
   * @param receiverName BroadcastReceiver name for debug
   * @param receiver this BroadcastReceiver object
   */
  public void unregisterReceiverSafely(String receiverName, BroadcastReceiver receiver) {
    try {
      unregisterReceiver(receiver);
    } catch (IllegalArgumentException e) {
      logger.debug(className, "Failed to unregister BroadcastReceiver = " + receiverName);
    }
  }
}
