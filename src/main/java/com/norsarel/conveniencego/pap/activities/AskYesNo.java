/*
 * Shows one yes/no question from the controller and reports the choice as six name/value pairs,
 * either as a demo broadcast or through a WebServiceTask. onCreate reads QuestionType to choose
 * how the screen looks: 1 gives a debit question, 2 a reward question, and any other value or a
 * missing key a generic one. onStart reports the matching analytics screen from the same
 * questionType field. The question and store data fetched in onCreate are kept in fields for
 * sendAnswer. Receivers for failure and cancel broadcasts close the screen, while onPause and
 * onResume suspend or resume the transaction and time the background period.
 */
package com.norsarel.conveniencego.pap.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.common.Commands;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.demo.Broadcasts;
import com.norsarel.conveniencego.util.SequenceNumbers;
import com.norsarel.conveniencego.analytics.TrackingTypes;
import com.norsarel.conveniencego.webservice.WebServiceTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AskYesNo extends BaseActivity 
{
	private final String tag = AskYesNo.class.getSimpleName();

	private TextView questionText;
	private ImageView loyaltyImage;
	private ImageView debitImage;

	/**
	 * Both maps stay null unless onCreate ran with the app initialized. onKeyDown checks
	 * questionData before it sends anything.
	 */
	private HashMap<String, String> questionData;
	private HashMap<String, String> locationData;

	private DiagnosticLogger logger = DiagnosticLogger.getInstance();

	/**
	 * Stays 0 until onCreate reads QuestionType. Integer.parseInt throws NumberFormatException if
	 * the value is not a decimal integer.
	 */
	private int questionType;

	/**
	 * Holds the milliseconds of the last pause that did not finish the screen. It is null before
	 * that, so onResume skips the interval.
	 */
	private Long pauseTime;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (app.isInitialized())
		{
			setContentView(R.layout.ask_yes_no);

			logger.warn(tag);

			// Cache views
			debitImage = (ImageView) findViewById(R.id.ayn_debit);
			loyaltyImage = (ImageView) findViewById(R.id.ayn_loyalty);
			questionText = (TextView) findViewById(R.id.ayn_question);

			// Register receivers
			registerReceiver(failureReceiver, new IntentFilter("congo failure"), Context.RECEIVER_NOT_EXPORTED);
			// Both receivers accept only broadcasts from within this app, and onDestroy removes
			// them. cancelReceiver may also remove itself earlier.
			registerReceiver(cancelReceiver, new IntentFilter("Cancel question"), Context.RECEIVER_NOT_EXPORTED);

			questionData = app.getYesNoQuestion();
			locationData = app.getStoreInfo();

			// Determine activity function from question type
			if (questionData.containsKey("QuestionType"))
			{
				questionType = Integer.parseInt(questionData.get("QuestionType"));
			}
			else
			{
				questionType = 0;
			}

			// Configure views for questionType
			Button btn = (Button) findViewById(R.id.yesButton);

			switch (questionType)
			{
			case 1:
				loyaltyImage.setVisibility(View.GONE);
				debitImage.setVisibility(View.VISIBLE);
				btn.setText(getString(R.string.congo_askyesno_yes));
				String questionTextString = formatQuestion(questionData.get("QuestionText"));
				// If the collapsed text is exactly ASKDEBIT, the localized debit question string
				// is shown instead. Any other text is shown collapsed.
				if (questionTextString.equals("ASKDEBIT"))
				{
					questionText.setText(R.string.congo_Askyesno_debit_question);
				}
				else
				{
					questionText.setText(questionTextString);
				}
				break;
			case 2:
				loyaltyImage.setVisibility(View.VISIBLE);
				debitImage.setVisibility(View.GONE);
				// The reward case only relabels the yes button. Its question text is set below,
				// together with the generic case.
				btn.setText(getString(R.string.congo_askyesno_apply_reward));
				break;
			default:
				loyaltyImage.setVisibility(View.GONE);
				debitImage.setVisibility(View.GONE);
			}

			logger.debug(tag, "Question text: " + questionData.get("QuestionText"));

			// Set the question for non debit questions
			if (questionType != 1)
			{
				// Collapse whitespace in the question text
				questionText.setText(formatQuestion(questionData.get("QuestionText")));
			}

			// Set the click listener for the YES button
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Yes and No both send WasCanceled false; only the back key sends a cancel.
					sendAnswer(true, false);
					finish();
				}

			});

			// Set the click listener for the NO button
			btn = (Button) findViewById(R.id.noButton);
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					sendAnswer(false, false);
					finish();
				}
			});
		}
	}

	private void unregisterReceivers()
	{
		try
		{
			unregisterReceiver(failureReceiver);
		}
		catch (IllegalArgumentException e)
		{
			// thrown if the failureReceiver is not registered
		}

		try
		{
			unregisterReceiver(cancelReceiver);
		}
		catch (IllegalArgumentException e)
		{
			// thrown if the cancelReceiver is not registered, e.g. after it unregistered itself
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (app.isInitialized())
		{
			// Register this view of activity for analytics
			if (questionType == 1)
			{
				statsTracker.sendView(TrackingTypes.ScreenName.ASK_PAYMENT_YESNO_QUESTION);
			}
			else if (questionType == 2)
			{
				statsTracker.sendView(TrackingTypes.ScreenName.ASK_REWARD_YESNO_QUESTION);
			}
			else
			{
				statsTracker.sendView(TrackingTypes.ScreenName.ASK_GENERIC_YESNO_QUESTION);
			}
		}
	}

	public void onResume()
	{
		super.onResume();

		if (app.isInitialized())
		{
			logger.warn(tag);

			logger.debug(tag, "onResume() - isStartedPolling = " + app.isStartedPolling());
			logger.debug(tag, "onResume() - isPollingServiceRunning = " + app.isPollingServiceRunning());

			// Resumes the transaction when polling was started but the polling service is not
			// running.
			if ((app.isStartedPolling() == true) && (app.isPollingServiceRunning() == false))
			{
				String storeKey = app.getStoreInfo().get("StoreKey");
				String customerId = app.getTransactionInfo().get("CustomerId");
				String transactionId = app.getTransactionInfo().get("TransactionNumber");

				super.resumeTransaction(transactionId, storeKey, customerId);
			}

			if (pauseTime != null)
			{
				// Records the time spent away. For example, a pause at 20,000 ms and a resume at
				// 21,200 ms record 1,200 ms.
				statsTracker.addInterval(TrackingTypes.Timer.BACKGROUND_BEGIN_PURCHASE_RECEIPT_VIEW, System.currentTimeMillis() - pauseTime.longValue());
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		logger.warn(tag);

		// Both suspending and recording the pause time happen only when the screen is not
		// finishing. A pause that finishes the screen leaves the earlier pauseTime as it was.
		if (!isFinishing())
		{
			String storeKey = app.getStoreInfo().get("StoreKey");
			String customerId = app.getTransactionInfo().get("CustomerId");
			String transactionId = app.getTransactionInfo().get("TransactionNumber");

			super.suspendTransaction(transactionId, storeKey, customerId);

			pauseTime = Long.valueOf(System.currentTimeMillis());
		}
	}

	/**
	 * Splits the text on runs of whitespace and joins the pieces with single spaces. Null or ""
	 * returns "". For example, "  Use   debit\ncard? " splits into "", "Use", "debit" and "card?",
	 * because Java keeps the leading empty piece and drops trailing ones. That gives " Use debit
	 * card?", with one leading space and no trailing space.
	 */
	private String formatQuestion(String questionText)
	{
		StringBuffer compressedQuestionBuffer = new StringBuffer();

		if (questionText != null && !questionText.equals(""))
		{
			String[] cleanedQuestionTokens = questionText.split("\\s+");

			for (int i = 0; i < cleanedQuestionTokens.length; i++)
			{
				compressedQuestionBuffer.append(cleanedQuestionTokens[i]);
				if (i != cleanedQuestionTokens.length - 1)
				{
					compressedQuestionBuffer.append(" ");
				}
			}
		}

		return compressedQuestionBuffer.toString();
	}

	/**
	 * formulates the name-value-pairs and sends the answer, to the demo polling service in demo mode
	 * or to the web-service through WebServiceTask otherwise
	 */
	private void sendAnswer(boolean answer, boolean cancel)
	{
		List<NameValuePair> nvpairs = new ArrayList<NameValuePair>();
		String commandToSend;

		String transactionNumber = app.getTransactionInfo().get("TransactionNumber");
		String customerID = app.getTransactionInfo().get("CustomerId");
		String questionID = questionData.get("QuestionID");
		String storeKey = locationData.get("StoreKey");
		String sAnswer = "";
		String sCancel = "";

		if (answer == true)
		{
			sAnswer = "true";
		}
		else
		{
			sAnswer = "false";
		}

		if (cancel == true)
		{
			sCancel = "true";
		}
		else
		{
			sCancel = "false";
		}

		commandToSend = Commands.AnswerType.ANSWER_YESNO.getCommand();

		nvpairs.add(new BasicNameValuePair("CustomerId", customerID));
		nvpairs.add(new BasicNameValuePair("TransactionId", transactionNumber));
		nvpairs.add(new BasicNameValuePair("QuestionId", questionID));
		nvpairs.add(new BasicNameValuePair("Answer", sAnswer));
		nvpairs.add(new BasicNameValuePair("WasCanceled", sCancel));
		// SequenceNumbers.next() is called once per send, so each answer or cancel gets its own
		// value.
		nvpairs.add(new BasicNameValuePair("SequenceNumber", SequenceNumbers.next()));

		// AnswerDebit carries the chosen answer as a boolean. The same please-wait intent is sent
		// once through this activity and once, as a copy, through the application context.
		Intent intent = new Intent("Please wait message");
		intent.putExtra("AnswerDebit", Boolean.parseBoolean(sAnswer));
		sendBroadcast(intent);

		getApplication().sendBroadcast(new Intent(intent));

		if (AppController.getInstance().isDemoMode())
		{
			// demo mode: send the data to the demo polling service
			logger.warn(tag, "Sending data to the demo polling service");

			Intent demoIntent = new Intent(Broadcasts.ANSWER_YESNO.getAction());

			for (NameValuePair pair : nvpairs)
			{
				demoIntent.putExtra(pair.getName(), pair.getValue());
			}

			// In demo mode each pair becomes an Intent extra of the same name, sent through this
			// activity.
			sendBroadcast(demoIntent);
		}
		else
		{// not demo mode!
			// send it off
			new WebServiceTask(this, app).executeOnExecutor(WebServiceTask.THREAD_POOL_EXECUTOR, commandToSend, Commands.CommandType.COMMAND_TYPE_TO_SITE, storeKey, nvpairs);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unregisterReceivers();

		recycleView(findViewById(R.id.askyesno_relativelayout));
	}

	// Treat the back button as a cancel
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back sends answer "false" with WasCanceled "true" when a question was loaded, and
			// finishes.
			if (questionData != null)
			{
				sendAnswer(false, true);
			}
			finish();
		}

		return super.onKeyDown(keyCode, event);	// normal back key processing
	}

	private BroadcastReceiver failureReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			logger.debug(tag, "Failure...");
			// On a "congo failure" broadcast the screen closes without sending any answer.
			finish();
		}
	};

	private BroadcastReceiver cancelReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			logger.warn(tag, "PLEASE_WAIT_MSG");
			// Closes the screen without sending an answer, then shows the please-wait message and
			// asks for the next poll.
			finish();

			getApplication().sendBroadcast(new Intent("Please wait message"));

			// After this line only failureReceiver stays registered until onDestroy.
			unregisterReceiver(cancelReceiver);

			Intent nextIntent = new Intent("Next Poll");
			sendBroadcast(nextIntent);
		}
	};
}
