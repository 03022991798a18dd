/*
 * Shows one numeric question from the controller, limits how many digits the answer can have, and
 * reports the answer or a cancellation as six name/value pairs. The pairs go out as a demo
 * broadcast in demo mode, or otherwise through a WebServiceTask to the site. onCreate reads the
 * question and store data into fields that sendAnswer reads later, so sendAnswer relies on
 * onCreate having run with the app initialized. A text watcher calls updateSubmitButton on every
 * edit, and that method enables or disables the submit button against minDigits. Receivers for
 * failure and cancel broadcasts close the screen, while onPause and onResume suspend or resume the
 * transaction and measure the time spent in the background.
 */
package com.norsarel.conveniencego.pap.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * Screen for a numeric question taken from the controller's numeric question data. The answer
 * length is held between MinDigits and MaxDigits, and the screen sends either the answer or a
 * cancellation. Nothing is set up unless app.isInitialized() holds in onCreate.
 */
public class AskNumeric extends BaseActivity
{
    private final String tag = AskNumeric.class.getSimpleName();

    // Views
    private EditText answerField;
    private TextView questionView;

    DiagnosticLogger logger = DiagnosticLogger.getInstance();

    // Length limitations on the answer
    int minDigits;
    /**
     * Both are read from MinDigits and MaxDigits in onCreate. maxDigits caps typing through a
     * LengthFilter, and minDigits decides in updateSubmitButton whether the submit button is
     * enabled.
     */
    int maxDigits;

    /**
     * Both maps are set in onCreate only when the app is initialized and stay null otherwise.
     * onKeyDown checks questionData for null before it sends a cancellation.
     */
    HashMap<String, String> locationData;
    HashMap<String, String> questionData;

    /**
     * Holds the wall-clock milliseconds of the last onPause. It is null until the first pause, so
     * the first onResume after creation records no interval.
     */
    private Long pauseTime;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the app is not initialized, no layout is set and no listeners or receivers are
        // added. unregisterReceivers copes with that case later in onDestroy.
        if (app.isInitialized())
        {
            setContentView(R.layout.ask_numeric);

            answerField = (EditText) findViewById(R.id.an_edittext);
            questionView = (TextView) findViewById(R.id.an_question);

            logger.debug(tag, "Success getting view elements");

            // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts sent from within this app.
            // They stay registered until onDestroy removes them.
            registerReceiver(failureReceiver, new IntentFilter("congo failure"), Context.RECEIVER_NOT_EXPORTED);

            locationData = app.getStoreInfo();

            logger.debug(tag, "Success getting location data");

            questionData = app.getNumericQuestion();

            registerReceiver(cancelReceiver, new IntentFilter("Cancel question"), Context.RECEIVER_NOT_EXPORTED);

            // Submit Answer button is disabled while not enough numbers are entered into the text field
            Button send = (Button) findViewById(R.id.an_submit);
            send.setOnClickListener(new Button.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Sends the typed digits with WasCanceled false and then closes the screen.
                    // The click can only happen after updateSubmitButton has enabled the button.
                    sendAnswer(answerField.getText().toString(), false);
                    finish();
                }
            });
            // The button starts disabled. Only updateSubmitButton enables it, and that method runs
            // only when the text changes.
            send.setEnabled(false);
            send.setClickable(false);

            // Cancel button
            Button cancel = (Button) findViewById(R.id.an_cancel);
            cancel.setOnClickListener(new Button.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Cancel sends an empty answer with WasCanceled set to true.
                    sendAnswer("", true);
                    finish();
                }
            });
            cancel.setEnabled(true);
            cancel.setClickable(true);

            //Set the question text
            questionView.setText(questionData.get("QuestionText"));

            // Find out how many digits we need
            maxDigits = Integer.parseInt(questionData.get("MaxDigits"));
            // Both values must be decimal integers. Integer.parseInt throws NumberFormatException
            // on a missing key or on any other text, and onCreate stops at that point.
            minDigits = Integer.parseInt(questionData.get("MinDigits"));

            // Set an InputFilter to enforce the max length
            InputFilter[] FilterArray = new InputFilter[1];
            // For example, with MaxDigits 6 the field holds at most six characters. The filter
            // drops a seventh keystroke without reporting it.
            FilterArray[0] = new InputFilter.LengthFilter(maxDigits);
            answerField.setFilters(FilterArray);

            try
            {
                // Boolean.parseBoolean accepts only "true", ignoring case. Any other value, or a
                // missing key, gives a plain numeric field.
                if (questionData.get("Masked") != null && Boolean.parseBoolean(questionData.get("Masked")))
                {
                    // At API level 10 and below, the answer is masked with a transformation
                    // method. Newer levels use the number-password input variation instead.
                    if (Build.VERSION.SDK_INT <= 10) // Android 2.3
                    {
                        answerField.setInputType(InputType.TYPE_CLASS_NUMBER);
                        answerField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    else
                    {
                        // Android 3 changes the way you specify that the input is numbers and password
                        answerField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    }
                }
                else
                {
                    // Standard Number format then.
                    answerField.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }
            catch (Exception e)
            {
                // If anything in the block above throws, the field falls back to masked numeric
                // input.
                answerField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            }

            // Add a text-watcher which is fired when the number of digits changes, so we can
            // act when we have enough digits.
            answerField.addTextChangedListener(new TextWatcher()
            {
                public void afterTextChanged(Editable s)
                {
                    // needed for text watcher interface
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    // needed for text watcher interface
                }

                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // This runs on every edit, deletions included, so removing digits can disable
                    // the button again.
                    updateSubmitButton();
                }
            });

            // Keep the soft keyboard visible while the answer field has focus
            answerField.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Asks the window to keep the soft keyboard shown while focus stays in the
                        // answer field.
                        getWindow().setSoftInputMode(
                            LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        );
                    }
                }
            });

            answerField.requestFocus();
            // Shows the keyboard explicitly 200 ms after requesting focus; the Runnable runs on
            // the UI thread.
            answerField.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(answerField, 0);
                }
            }, 200);
        }
    }

    /**
     * Unregisters both receivers and ignores the IllegalArgumentException raised for a receiver
     * that was never registered, as happens when onCreate skipped setup.
     */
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
            // thrown if the cancelReceiver is not registered
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (app.isInitialized())
        {
            // Register this view of activity for analytics
            statsTracker.sendView(TrackingTypes.ScreenName.ASK_NUMERIC_QUESTION);
        }
    }

    /**
     * Builds the request pairs from the transaction info, question data and store data, hides the
     * keyboard, broadcasts a please-wait message, and then sends the pairs. SequenceNumbers.next()
     * is called once per send, so each answer or cancel gets its own sequence value. In demo mode
     * each pair becomes an Intent extra with the same name. Otherwise a WebServiceTask on its
     * thread pool receives the numeric-answer command, the to-site command type, the store key and
     * the pairs.
     */
    private void sendAnswer(String answer, boolean cancel)
    {
        // Get Required ID's
        List<NameValuePair> nvpairs = new ArrayList<NameValuePair>();
        String transactionNumber = app.getTransactionInfo().get("TransactionNumber");
        String customerID = app.getTransactionInfo().get("CustomerId");
        String questionID = questionData.get("QuestionID");
        String storeKey = locationData.get("StoreKey");
        String sCancel = "";
        if (cancel == true)
        {
            sCancel = "true";
        }
        else
        {
            sCancel = "false";
        }
        String commandToSend = Commands.AnswerType.ANSWER_NUMERIC.getCommand();

        // Construct Name/Value pairs
        nvpairs.add(new BasicNameValuePair("CustomerId", customerID));
        nvpairs.add(new BasicNameValuePair("TransactionId", transactionNumber));
        nvpairs.add(new BasicNameValuePair("QuestionId", questionID));
        nvpairs.add(new BasicNameValuePair("Answer", answer));
        nvpairs.add(new BasicNameValuePair("WasCanceled", sCancel));
        nvpairs.add(new BasicNameValuePair("SequenceNumber", SequenceNumbers.next()));

        // Looks up the field again before taking its window token to hide the keyboard.
        answerField = (EditText) findViewById(R.id.an_edittext);
        // Hide the soft keyboard
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(answerField.getWindowToken(), 0);

        getApplication().sendBroadcast(new Intent("Please wait message"));

        if (AppController.getInstance().isDemoMode())
        {
            // demo mode: send the data to the demo polling service
            logger.warn(tag, "Sending data to the demo polling service");

            Intent demoIntent = new Intent(Broadcasts.ANSWER_NUMERIC.getAction());

            for (NameValuePair pair : nvpairs)
            {
                demoIntent.putExtra(pair.getName(), pair.getValue());
            }

            // The demo broadcast goes through the AppController context, not this activity's
            // context.
            AppController.getInstance().getContext().sendBroadcast(demoIntent);
        }
        else
        {// not demo mode!
            // send it off
            new WebServiceTask(this, app).executeOnExecutor(WebServiceTask.THREAD_POOL_EXECUTOR, commandToSend, Commands.CommandType.COMMAND_TYPE_TO_SITE, storeKey, nvpairs);
        }
    }

    /**
     * Compares the current text length with minDigits. For example, with MinDigits 4, "123"
     * disables the button and sets its background alpha to 128, which is half transparent, while
     * "1234" enables it with alpha 255. The background Drawable is changed in place.
     */
    private void updateSubmitButton()
    {
        Button send = (Button) findViewById(R.id.an_submit);

        // Check whether number of digits meets the minimum requirement
        if (answerField.getText().toString().length() < minDigits)
        {
            send.setEnabled(false);
            send.setClickable(false);
            Drawable b = send.getBackground();
            b.setAlpha(128);
        }
        else
        {
            send.setEnabled(true);
            send.setClickable(true);
            Drawable b = send.getBackground();
            b.setAlpha(255);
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

            // Resumes the transaction only when polling was started and the polling service is not
            // running. It uses the same store and transaction keys that onPause uses to suspend
            // it.
            if((app.isStartedPolling() == true) && (!app.isPollingServiceRunning()))
            {
                // Polling was started but the polling service is not running: resume the transaction
                String storeKey = app.getStoreInfo().get("StoreKey");
                String customerId = app.getTransactionInfo().get("CustomerId");
                String transactionId = app.getTransactionInfo().get("TransactionNumber");

                super.resumeTransaction(transactionId, storeKey, customerId);
            }

            if (pauseTime != null)
            {
                // Records the time spent paused. For example, a pause at 10,000 ms and a resume at
                // 13,500 ms record 3,500 ms.
                statsTracker.addInterval(TrackingTypes.Timer.BACKGROUND_BEGIN_PURCHASE_RECEIPT_VIEW, System.currentTimeMillis() - pauseTime);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        logger.warn(tag);

        // The pause time is recorded on every pause, including when the screen is finishing.
        pauseTime = Long.valueOf(System.currentTimeMillis());

        // A finishing screen does not come back, so only a pause that can be followed by a resume
        // suspends the transaction.
        if (!isFinishing())
        {
            String storeKey = app.getStoreInfo().get("StoreKey");
            String customerId = app.getTransactionInfo().get("CustomerId");
            String transactionId = app.getTransactionInfo().get("TransactionNumber");

            super.suspendTransaction(transactionId, storeKey, customerId);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        unregisterReceivers();

        recycleView(findViewById(R.id.ask_numeric_relativelayout));
    }

    // Treat the back button as a cancel
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back sends a cancellation when a question was loaded, and finishes. The normal back
        // processing below still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (questionData != null)
            {
                sendAnswer("", true);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event); // normal back key processing
    }

    /**
     * On a "congo failure" broadcast the screen closes without sending any answer.
     */
    private BroadcastReceiver failureReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            logger.debug(tag, "Failure...");
            finish();
        }
    };

    /**
     * On "Cancel question" the screen closes without sending an answer. It then shows the
     * please-wait message and asks for the next poll with a "Next Poll" broadcast.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            logger.warn(tag, "PLEASE_WAIT_MSG");
            finish();

            getApplication().sendBroadcast(new Intent("Please wait message"));

            Intent nextIntent = new Intent("Next Poll");
            sendBroadcast(nextIntent);
        }
    };

}
