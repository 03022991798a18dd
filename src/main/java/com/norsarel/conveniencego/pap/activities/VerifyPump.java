/*
 * Runs the pump-confirmation step of pay-at-pump fueling: it shows the store's pump and address,
 * lets the customer pick a reward card, a way to pay (a stored card, swiping at the pump, or
 * adding a card) and a fuel preset, then starts the transaction. onCreate first checks that some
 * way to pay exists, routing to CongoPAPActivity with an error code if not, and wires the cancel
 * and confirm buttons. onResume rebuilds the selectors through refreshCards on each resume, so
 * cards added in the form activities appear when the customer returns. Choices are kept on the
 * shared app object (reward card, payment card, payment method, swipe flag, fuel index) and are
 * read back by the confirm handler and the analytics thread. Confirm opens WaitViewStart and calls
 * startTransaction, which sends the start command to the site, or broadcasts it on demo sites.
 */
package com.norsarel.conveniencego.pap.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.common.Commands;
import com.norsarel.conveniencego.common.DeviceIdProvider;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.core.model.CardOption;
import com.norsarel.conveniencego.core.model.CreditProcessingMode;
import com.norsarel.conveniencego.core.model.card.Card;
import com.norsarel.conveniencego.model.cards.entries.ItemEntry;
import com.norsarel.conveniencego.demo.Broadcasts;
import com.norsarel.conveniencego.profile.activities.PaymentCardFormActivity;
import com.norsarel.conveniencego.profile.activities.RewardCardFormActivity;
import com.norsarel.conveniencego.profile.cards.CardManager;
import com.norsarel.conveniencego.profile.cards.RewardCardManager;
import com.norsarel.conveniencego.util.DeviceInfo;
import com.norsarel.conveniencego.util.EmailValidator;
import com.norsarel.conveniencego.util.SequenceNumbers;
import com.norsarel.conveniencego.analytics.TrackingTypes;
import com.norsarel.conveniencego.webservice.WebServiceTask;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VerifyPump extends BaseActivity {

    private DiagnosticLogger logger = DiagnosticLogger.getInstance();
    private final String TAG = VerifyPump.class.getSimpleName();

    /**
     * Index into both fuel_amounts and fuel_amounts_labels: the same value picks the label shown
     * and the amount sent, so the two arrays are read in parallel. It is loaded from the app's
     * saved index in setupFuelAmountSelector and read by startTransaction.
     */
    private int selectedFuelIndex;
    private CardManager paymentCardManager;
    private RewardCardManager rewardCardManager;
    /**
     * Store details from the app, read by key: CreditProcessingMode, Pump, StoreName,
     * AddressLine1, AddressLine2, City, State, Postal and StoreKey. It stays unset if the app is
     * not initialized, and onStart and onResume check the same flag before doing any work.
     */
    private Map<String, String> storeInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the app is not initialized nothing is built, not even the layout, and the activity
        // stays open with an empty screen.
        if (app.isInitialized()) {
            try {
                setContentView(R.layout.verify_pump);

                storeInfo = app.getStoreInfo();

                paymentCardManager = CardManager.getInstance(this);
                rewardCardManager = RewardCardManager.getInstance(this);

                // If Customer has no payment cards and cannot swipe, there is nothing they can do here
                if (!storeInfo.get("CreditProcessingMode").equals(CreditProcessingMode.Mode.AtPump.getValue()) &&
                        paymentCardManager.getCards().isEmpty() && !rewardCardManager.hasPaymentCapableCards()
                        && !app.canAddCards()) {
                    // The redirect happens only when all four checks hold: swiping is not offered,
                    // there are no stored payment cards, no reward card can pay, and cards cannot
                    // be added. If any one fails, the screen is built. A store info map without a
                    // CreditProcessingMode entry throws on the equals call and ends up in the
                    // catch at the bottom of this method.
                    statsTracker.sendEvent(TrackingTypes.Category.TRANSACTION, TrackingTypes.Event.CANCEL_PURCHASE, "Swipe Card not supported and No Payment cards configured", 0);

                    // CongoPAPActivity receives finished, isError and errorCode extras; finish()
                    // then removes this screen so back does not return to it.
                    Intent i = new Intent(this, CongoPAPActivity.class);
                    i.putExtra("finished", true);
                    i.putExtra("isError", true);
                    i.putExtra("errorCode", ErrorCode.NO_PAYMENT_CARDS_SETUP);
                    startActivity(i);
                    finish();

                } else {

                    logger.warn(TAG, "Demo site: " + app.isDemoMode());

                    EmailValidator.applyTheme(this, R.id.verify_pump_startscreen);

                    TextView tv = (TextView) findViewById(R.id.verifypump_pumpText);

                    // Demo sites take the label from the app's demo pump number or from the
                    // device's pump number for the scanned tag. The label can differ from the pump
                    // sent by startTransaction, which always uses the store info's Pump entry.
                    if (app.isDemoMode()) {
                        if (!StringUtils.isEmpty(app.getPumpNumber())) {
                            tv.setText("Pump " + app.getPumpNumber());
                        } else {
                            tv.setText("Pump " + DeviceInfo.from(AppController.getInstance().getContext()).getPumpNumber(AppController.getInstance().getTagId()));
                        }
                    } else {
                        // For a non-demo site the label shows the same Pump entry that
                        // startTransaction sends as PumpNumber.
                        tv.setText("Pump " + storeInfo.get("Pump"));
                    }

                    tv = (TextView) findViewById(R.id.loc_name);
                    tv.setText(storeInfo.get("StoreName"));
                    tv = (TextView) findViewById(R.id.address1);
                    tv.setText(storeInfo.get("AddressLine1"));
                    // With no second address line, the city, state and postal code move up into
                    // address2 and address3 is blanked. For example, a store whose AddressLine2 is
                    // null shows "City, ST 12345" directly under the street line.
                    if (storeInfo.get("AddressLine2") == null) {
                        tv = (TextView) findViewById(R.id.address2);
                        tv.setText(storeInfo.get("City") + ", " + storeInfo.get("State") + " " + storeInfo.get("Postal"));
                        tv = (TextView) findViewById(R.id.address3);
                        tv.setText("");
                    } else {
                        tv = (TextView) findViewById(R.id.address2);
                        tv.setText(storeInfo.get("AddressLine2"));
                        tv = (TextView) findViewById(R.id.address3);
                        tv.setText(storeInfo.get("City") + ", " + storeInfo.get("State") + " " + storeInfo.get("Postal"));
                    }

                    Button cancel = (Button) findViewById(R.id.cancel_button);

                    // Cancel returns to CongoPAPActivity with only the finished extra, not an
                    // error, and records whether stored payment cards exist. For example, three
                    // stored cards send "Payment cards configured" with a value of 3, and none
                    // sends a value of 0.
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();

                            Intent i = new Intent(VerifyPump.this, CongoPAPActivity.class);
                            i.putExtra("finished", true);
                            startActivity(i);

                            logger.debug(TAG, "Cancel VerifyPump, going back");

                            if (paymentCardManager.getCards().isEmpty()) {
                                statsTracker.sendEvent(TrackingTypes.Category.TRANSACTION, TrackingTypes.Event.CANCEL_PURCHASE, "No Payment cards configured", 0);
                            } else {
                                statsTracker.sendEvent(TrackingTypes.Category.TRANSACTION, TrackingTypes.Event.CANCEL_PURCHASE, "Payment cards configured", paymentCardManager.getCards().size());
                            }

                        }
                    });


                    // Declared final so the click handler below can disable it.
                    final Button confirm = (Button) findViewById(R.id.confirm_button);

                    confirm.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Did we select a card?
                            TextView paymentView = (TextView) findViewById(R.id.selection_verifypump_payment);


                            // "Nothing chosen" is detected by the payment view still showing the
                            // placeholder string that setupPaymentCards sets. Any other text, such
                            // as a card name or the swipe-at-pump label, counts as a selection.
                            if (paymentView.getText().equals(getString(R.string.congo_verifypump_select_payment_card))) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(VerifyPump.this);

                                alert.setTitle(getString(R.string.congo_validation_selection_method_payment));
                                alert.setPositiveButton(getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });

                                AlertDialog alertDialog = alert.create();
                                alertDialog.show();
                            } else {
                                // Disabling the button keeps a second tap from sending another
                                // start command while the activity is closing.
                                confirm.setEnabled(false);

                                if (!app.isDemoMode()) {

                                    // WaitViewStart is opened and this activity finished before
                                    // the command goes out. finish() only schedules destruction,
                                    // so startTransaction still runs on this instance with its
                                    // storeInfo and selectedFuelIndex.
                                    Intent intent = new Intent(VerifyPump.this, WaitViewStart.class);
                                    startActivity(intent);
                                    VerifyPump.this.finish();

                                    VerifyPump.this.startTransaction();

                                    // Analytics run on a separate thread so the UI thread is not
                                    // held. The thread reads card state from the shared app
                                    // object, which the finished screen no longer changes.
                                    Thread t = new Thread() {

                                        @Override
                                        public void run() {
                                            // If we have loyalty card, and we have a payment card
                                            // Else we don't have a loyalty card, but we have a payment card
                                            // Else we have a loyalty card, but we don't have a payment card, we have the option to swipe
                                            // Else we don't have a loyalty card, and we have don't have a payment card, we have the option to swipe

                                            if (app.getRewardCard() != null && app.getPaymentCard() != null) {
                                                // The four BEGN_PURCHASE labels cover each pairing
                                                // of reward card present or absent with payment card
                                                // present or absent. A missing payment card is
                                                // reported as a swipe.
                                                statsTracker.sendEvent(TrackingTypes.Category.TRANSACTION, TrackingTypes.Event.BEGN_PURCHASE, "With Loyalty and Payment card", 0);
                                            } else if (app.getRewardCard() == null && app.getPaymentCard() != null) {
                                                statsTracker.sendEvent(TrackingTypes.Category.TRANSACTION, TrackingTypes.Event.BEGN_PURCHASE, "With No Loyalty and Payment card", 0);
                                            } else if (app.getRewardCard() != null && app.getPaymentCard() == null) {
                                                statsTracker.sendEvent(TrackingTypes.Category.TRANSACTION, TrackingTypes.Event.BEGN_PURCHASE, "With Loyalty and Swipe card", 0);
                                            } else {
                                                statsTracker.sendEvent(TrackingTypes.Category.TRANSACTION, TrackingTypes.Event.BEGN_PURCHASE, "With No Loyalty and Swipe card", 0);
                                            }

                                            // The CARD_USED event follows the swipe flag set by
                                            // the payment selector. For a stored card, the
                                            // co-branded case is decided by the reward card alone,
                                            // and the value sent is the count of stored payment
                                            // cards.
                                            if (app.isSwipeSelected()) {
                                                if (paymentCardManager.getCards().isEmpty()) {
                                                    statsTracker.sendEvent(TrackingTypes.Category.CARD_USED, TrackingTypes.Event.SWIPE_CARD, "No cards configured", 0);
                                                } else {
                                                    statsTracker.sendEvent(TrackingTypes.Category.CARD_USED, TrackingTypes.Event.SWIPE_CARD, "Cards configured", paymentCardManager.getCards().size());
                                                }
                                            } else {
                                                if (app.getRewardCard() != null && app.getRewardCard().isCobranded()) {
                                                    statsTracker.sendEvent(TrackingTypes.Category.CARD_USED, TrackingTypes.Event.PAYMENT_STORED_CARD, "Cobranded Card", paymentCardManager.getCards().size());
                                                } else {
                                                    statsTracker.sendEvent(TrackingTypes.Category.CARD_USED, TrackingTypes.Event.PAYMENT_STORED_CARD, "Payment only Card", paymentCardManager.getCards().size());
                                                }
                                            }

                                            // Starts the timer that measures time from beginning
                                            // the purchase to the start of fueling, using the
                                            // current wall-clock time.
                                            statsTracker.startTimer(TrackingTypes.Timer.BEGIN_PURCHASE_START_FUELING, System.currentTimeMillis());
                                        }
                                    };
                                    t.start();
                                } else {
                                    // for demo mode use broadcast
                                    Intent intent = new Intent(VerifyPump.this, WaitViewStart.class);
                                    // On demo sites no analytics are sent here; startTransaction
                                    // sends the command as a broadcast instead.
                                    startActivity(intent);
                                    VerifyPump.this.finish();
                                    VerifyPump.this.startTransaction();
                                }
                            }
                        }
                    });
                }

            } catch (Exception e) {
                // Any exception while building the screen, including a failed lookup of a view or
                // store entry, sends the customer to CongoPAPActivity with APPLICATION_ERROR
                // instead of showing a half-built screen.
                Intent i = new Intent(this, CongoPAPActivity.class);
                i.putExtra("finished", true);
                i.putExtra("isError", true);
                i.putExtra("errorCode", ErrorCode.APPLICATION_ERROR);
                startActivity(i);
                finish();
            }//end try
        }
    }

    /**
     * Builds the START_TRANSACTION command as name/value pairs: pump, preset amount, client
     * interface version and a new sequence number. For example, with selectedFuelIndex at 2 the
     * third entry of fuel_amounts is sent as PresetAmount. Demo sites get it as a broadcast; other
     * sites get it through a WebServiceTask.
     */
    private void startTransaction() {

        // Logs the tag at warn on entry and at info on exit, the same pairing the other setup
        // methods use.
        logger.warn(TAG);

        String answerType = Commands.AnswerType.START_TRANSACTION.getCommand();
        List <NameValuePair> commands = new ArrayList <NameValuePair>();


        String fuelAmountOptions[] = getResources().getStringArray(R.array.fuel_amounts);

        commands.add(new BasicNameValuePair("PumpNumber", storeInfo.get("Pump")));
        // The preset is the amount shown, which is the first one until the customer picks another
        // (the app's saved index is still -1 then).
        commands.add(new BasicNameValuePair("PresetAmount", fuelAmountOptions[selectedFuelIndex]));
        commands.add(new BasicNameValuePair("ClientInterfaceVersion", "1"));
        // Each call takes a new sequence number, so each confirm produces a distinct command.
        commands.add(new BasicNameValuePair("SequenceNumber", SequenceNumbers.next()));

        // in demo mode the start transaction command is broadcast instead of sent to the site
        if (app.isDemoMode()) {
            // Each pair becomes a string extra named after the pair, so the demo receiver reads
            // PumpNumber, PresetAmount and the rest as intent extras.
            Intent intent = new Intent(Broadcasts.START_TRANSACTION.getAction());

            for (NameValuePair pair : commands) {
                intent.putExtra(pair.getName(), pair.getValue());
            }
            sendBroadcast(intent);
        } else {
            String deviceId = DeviceIdProvider.getDeviceId();

            // The task runs on the shared thread pool executor and takes the answer type, the
            // to-site command type, the store key, the pairs and the device id as its arguments.
            new WebServiceTask(this, this.app)
                    .executeOnExecutor(
                            WebServiceTask.THREAD_POOL_EXECUTOR,
                            answerType,
                            Commands.CommandType.COMMAND_TYPE_TO_SITE,
                            (String) storeInfo.get("StoreKey"),
                            commands,
                            deviceId
                    );
        }

        logger.info(TAG);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (app.isInitialized()) {
            // Records the screen view only when the app is initialized, matching the guard in
            // onCreate.
            statsTracker.sendView(TrackingTypes.ScreenName.VERIFY_PUMP);

            //disable header layout
            ImageView header = ((ImageView) findViewById(R.id.congo_header_layout));

            // findViewById returns null when the id is not in the current layout, so the header is
            // hidden only if this layout includes it.
            if (header != null) {
                header.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {

        logger.warn(TAG);

        super.onResume();

        if (app.isInitialized()) {
            // Selectors are rebuilt on every resume, so a card added in PaymentCardFormActivity or
            // RewardCardFormActivity, or a selection already kept on the app object, shows when
            // the customer returns.
            refreshCards();

            logger.info(TAG);
        }
    }

    private void refreshCards() {
        logger.warn(TAG);

        // With rewards on, setupRewardCards also calls setupPaymentCards itself. With rewards off,
        // the reward views are set to GONE so they take no space, and only the payment selector is
        // built.
        if (app.isRewardsEnabled()) {
            setupRewardCards();
        } else {
            findViewById(R.id.selection_verifypump_rewards).setVisibility(View.GONE);
            findViewById(R.id.textview_verifypump_rewards).setVisibility(View.GONE);
            setupPaymentCards();
        }

        // The fuel selector is rebuilt in both cases so its label follows the app's saved index.
        setupFuelAmountSelector();

        logger.info(TAG);
    }

    private void setupFuelAmountSelector() {
        logger.warn(TAG);

        final String fuelAmounts[] = getResources().getStringArray(R.array.fuel_amounts);
        final String fuelAmountLabels[] = getResources().getStringArray(R.array.fuel_amounts_labels);

        final TextView fuelAmountView = (TextView) findViewById(R.id.selection_verifypump_fuel_amount);

        // A saved index of -1 means no amount has been chosen yet, and the first entry is used.
        selectedFuelIndex = app.getFuelAmountIndex();

        if (selectedFuelIndex == -1) {
            selectedFuelIndex = 0;
            fuelAmountView.setText(fuelAmountLabels[0]);
        }

        fuelAmountView.setText(fuelAmountLabels[selectedFuelIndex]);

        // For API 11 and above use a dialog with a NumberPicker
        // For API 10 and below use a dialog with a ListView
        if (Build.VERSION.SDK_INT > 10) {
            fuelAmountView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final NumberPicker input = new NumberPicker(VerifyPump.this);
                    input.setMinValue(0);

                    // The picker's range is 0 through the last amount index, while the labels
                    // supply the text. setDisplayedValues needs at least as many labels as values
                    // in that range.
                    input.setMaxValue(fuelAmounts.length - 1);
                    input.setDisplayedValues(fuelAmountLabels);
                    input.setValue(selectedFuelIndex);

                    AlertDialog.Builder alert = new AlertDialog.Builder(VerifyPump.this);
                    alert.setView(input);
                    alert.setTitle(getString(R.string.congo_set_fuel_amount));
                    alert.setPositiveButton(getString(R.string.congo_verifypump_set), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The chosen index is saved on the app so it survives leaving and
                            // returning to this screen, and it is also what startTransaction
                            // sends.
                            selectedFuelIndex = input.getValue();

                            if (selectedFuelIndex != -1) {
                                app.setFuelAmountIndex(selectedFuelIndex);
                            }

                            fuelAmountView.setText(fuelAmountLabels[selectedFuelIndex]);
                            dialog.cancel();
                        }
                    });

                    // Cancel closes the dialog and leaves both the index and the label unchanged.
                    alert.setNegativeButton(getString(R.string.congo_verifypump_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
            });

        } else {
            fuelAmountView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ListView mListView = new ListView(VerifyPump.this);
                    // This local array holds the labels, not the amounts, so the list rows and the
                    // text set on selection are labels. The position still indexes the amounts
                    // when the transaction starts.
                    final String fuelAmounts[] = getResources().getStringArray(R.array.fuel_amounts_labels);

                    ArrayAdapter <String> arrayAdapter = new ArrayAdapter <String>(VerifyPump.this, android.R.layout.simple_list_item_checked, fuelAmounts);
                    mListView.setAdapter(arrayAdapter);

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(VerifyPump.this);
                    alertDialog.setView(mListView);
                    final AlertDialog dialog = alertDialog.create();
                    dialog.show();

                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
                            // A tap saves the choice immediately; this list dialog has no confirm
                            // button.
                            selectedFuelIndex = position;
                            app.setFuelAmountIndex(position);

                            fuelAmountView.setText(fuelAmounts[position]);

                            dialog.cancel();
                        }
                    });

                }
            });
        }
    }

    /**
     * Payment views are set up first so the co-branded handling below can overwrite their text and
     * listener. The method then hides selectors that offer no real choice, picks a swipe payment
     * when that is the only option, and wires the reward card picker. Any failure logs the error
     * and closes the screen.
     */
    private void setupRewardCards() {
        logger.warn(TAG);

        try {
            setupPaymentCards();

            final TextView rewardsView = (TextView) findViewById(R.id.selection_verifypump_rewards);

            ItemEntry rewardCard = app.getRewardCard();

            //Hide reward card selector if there is at most one reward card
            if (app.isAutoSelectReward()) {
                // This hiding only happens when auto-selecting rewards. INVISIBLE keeps the row's
                // space in the layout, unlike the GONE used when rewards are off.
                if (rewardCardManager.getCards() == null || rewardCardManager.getCards().isEmpty()
                        || rewardCardManager.getCards().size() == 1) {

                    findViewById(R.id.selection_verifypump_rewards).setVisibility(View.INVISIBLE);
                    findViewById(R.id.textview_verifypump_rewards).setVisibility(View.INVISIBLE);
                }
            }

            if (rewardCard != null) {
                rewardsView.setText(rewardCard.getProgramName() + " " + rewardCard.getNumber());
                // The app's reward card is stored again; the same value is written back.
                app.setRewardCard(rewardCard);

                CardManager cardManager = CardManager.getInstance(this);

                // co-branded reward card that is also a stored payment card
                if (rewardCard.isCobranded() && cardManager.hasMatchingCard(rewardCard)) {
                    CardOption cardOption = app.getCompanyInfo().getProgram(rewardCard.getProgramId()).getOption(rewardCard.getCardType());
                    TextView paymentView = (TextView) findViewById(R.id.selection_verifypump_payment);

                    if (cardOption.getSetting() == ItemEntry.PaymentMode.ForceYes.getValue()) {
                        paymentView.setText(rewardCard.getProgramName() + " " + rewardCard.getNumber());
                        paymentView.setOnClickListener(null);
                        paymentView.setTextAppearance(getApplicationContext(), R.style.congo_disabled_dropdown);
                        app.setPaymentCard((Card) rewardCard);
                    } else if (cardOption.getSetting() == ItemEntry.PaymentMode.DefaultPayment.getValue()) {
                        paymentView.setText(rewardCard.getProgramName() + " " + rewardCard.getNumber());
                        paymentView.setTextAppearance(getApplicationContext(), R.style.congo_enable_dropdown);
                        app.setPaymentCard((Card) rewardCard);
                    }
                }
            }//end rewardCard != null

            // Counts the payment choices: one for swiping when the store processes at the pump,
            // one for adding a card, plus each stored card.
            int totalPaymentCardOptions = 0;

            String creditProcessingMode = (String) app.getStoreInfo().get("CreditProcessingMode");

            if (creditProcessingMode.equals(CreditProcessingMode.Mode.AtPump.getValue())) {
                totalPaymentCardOptions++;
            }

            if (app.canAddCards()) {
                totalPaymentCardOptions++;
            }

            totalPaymentCardOptions += paymentCardManager.getCards().size();

            // With fewer than two choices there is nothing to pick, so the payment selector is
            // hidden. For example, a store with at-pump processing, no card adding and no stored
            // cards has a total of 1, is hidden, and gets swipe chosen below.
            if (totalPaymentCardOptions < 2) {
                findViewById(R.id.selection_verifypump_payment).setVisibility(View.INVISIBLE);
                findViewById(R.id.textview_verifypump_payment).setVisibility(View.INVISIBLE);
            }

            // When the single choice is swiping, it is selected outright: the payment card is
            // cleared and the swipe method and flag are set, so confirm sees the swipe label
            // instead of the placeholder.
            if (totalPaymentCardOptions == 1 && creditProcessingMode.equals(CreditProcessingMode.Mode.AtPump.getValue())) {
                TextView paymentView = (TextView) findViewById(R.id.selection_verifypump_payment);

                paymentView.setText(getString(R.string.congo_swipe_card_at_pump));

                app.setPaymentCard((Card) null);
                app.setPaymentMethod("swipe");
                app.setSwipeSelected(true);
            }

            // When the single choice is adding a card, the selector is shown again even though the
            // check above hid it. For example, with no swipe, card adding allowed and 0 stored
            // cards the total is 1, and the list must open so the add-card footer can be reached.
            if (totalPaymentCardOptions == 1 && app.canAddCards()) {
                findViewById(R.id.selection_verifypump_payment).setVisibility(View.VISIBLE);
                findViewById(R.id.textview_verifypump_payment).setVisibility(View.VISIBLE);
            }

            rewardsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(VerifyPump.this);
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.rewards_fragment_layout, (ViewGroup) v.getRootView(), false);
                        final ListView rewardList = (ListView) dialogView.findViewById(R.id.rewardCardList);

                        final View footerView = getLayoutInflater().inflate(R.layout.rewards_list_footer, rewardList, false);
                        // The add-card footer appears only when the company has reward card types
                        // and adding is allowed.
                        if (app.getCompanyInfo().getRewardCardTypes() != null && !app.getCompanyInfo().getRewardCardTypes().isEmpty() && app.canAddCards()) {
                            rewardList.addFooterView(footerView, null, true);
                        }

                        rewardList.setAdapter(rewardCardManager.getAdapter());
                        builder.setView(dialogView);

                        final AlertDialog dialog = builder.create();

                        rewardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView <?> parent, View view, int position, long id) {

                                try {
                                    Intent i = new Intent(VerifyPump.this, RewardCardFormActivity.class);

                                    // The footer row is detected by comparing its view id with the
                                    // row id the list passes in; that row opens the reward card
                                    // form instead of selecting a card.
                                    if (footerView.getId() == id) {
                                        startActivity(i);
                                    } else {

                                        // Rows come from the reward card manager's adapter in the
                                        // same position order the list shows.
                                        ItemEntry card = (ItemEntry) rewardCardManager.getAdapter().getItem(position);

                                        app.setRewardCard(card);

                                        rewardsView.setText(card.getProgramName() + " " + card.getNumber());

                                        TextView paymentView = (TextView) findViewById(R.id.selection_verifypump_payment);

                                        // is co-branded
                                        if (card.isCobranded()) {
                                            CardOption cardOption = app.getCompanyInfo().getProgram(card.getProgramId()).getOption(card.getCardType());

                                            if (cardOption.getSetting() == ItemEntry.PaymentMode.ForceYes.getValue()) {
                                                paymentView.setText(card.getProgramName() + " " + card.getNumber());
                                                paymentView.setOnClickListener(null);
                                                app.setPaymentCard((Card) card);

                                                paymentView.setTextAppearance(getApplicationContext(), R.style.congo_disabled_dropdown);
                                            } else if (cardOption.getSetting() == ItemEntry.PaymentMode.DefaultPayment.getValue()) {
                                                // setupPaymentCards runs first because it resets the
                                                // payment text and listener; the reward card's name
                                                // is then written over it, leaving the selector
                                                // active for DefaultPayment.
                                                setupPaymentCards();
                                                paymentView.setText(card.getProgramName() + " " + card.getNumber());
                                                paymentView.setTextAppearance(getApplicationContext(), R.style.congo_enable_dropdown);
                                                app.setPaymentCard((Card) card);
                                            }

                                        } else {
                                            paymentView.setTextAppearance(getApplicationContext(), R.style.congo_enable_dropdown);
                                            // For a card that is not co-branded, the payment
                                            // selector is rebuilt, which puts back the click
                                            // listener a previous ForceYes choice may have
                                            // removed.
                                            setupPaymentCards();
                                        }
                                    }

                                    dialog.dismiss();
                                } catch (Exception e) {
                                    // Logged at info level; the screen is then closed, leaving the
                                    // customer to start again.
                                    logger.info(TAG, "error", e);

                                    finish();
                                }
                            }
                        });

                        dialog.show();

                    } catch (Exception e) {
                        logger.info(TAG, "error", e);

                        finish();
                    }
                }//end onclick
            });
        } catch (Exception e) {
            logger.info(TAG, "Error", e);

            finish();
        }

    }

    /**
     * Sets the payment label from the last choice kept on the app, and wires a dialog listing
     * swipe (as a header), stored cards and an add-card footer. The label order is: a stored
     * payment card if one is kept; otherwise the swipe label, when the store processes at the pump
     * and the last method was "swipe"; otherwise the placeholder that confirm treats as nothing
     * chosen.
     */
    private void setupPaymentCards() {

        logger.warn(TAG);

        final TextView paymentView = (TextView) findViewById(R.id.selection_verifypump_payment);

        String creditProcessingMode = (String) app.getStoreInfo().get("CreditProcessingMode");

        Card lastSelectedCard = app.getPaymentCard();
        String lastSelectedMethod = app.getPaymentMethod();

        if (lastSelectedCard != null) {
            paymentView.setText(lastSelectedCard.getName() + " " + lastSelectedCard.getNumber());
            app.setPaymentCard(lastSelectedCard);
        } else if (creditProcessingMode.equals(CreditProcessingMode.Mode.AtPump.getValue()) && lastSelectedMethod != null && lastSelectedMethod.equals("swipe")) {
            paymentView.setText(getString(R.string.congo_swipe_card_at_pump));
        } else {
            paymentView.setText(getString(R.string.congo_verifypump_select_payment_card));
        }

        paymentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VerifyPump.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.payment_fragment_layout, (ViewGroup) v.getRootView(), false);
                    final ListView paymentList = (ListView) dialogView.findViewById(R.id.paymentCardList);

                    final View footerView = getLayoutInflater().inflate(R.layout.payment_list_footer, paymentList, false);
                    // The add-card footer appears only when the company has payment card types and
                    // adding is allowed.
                    if (app.getCompanyInfo().getPaymentCardTypes() != null && !app.getCompanyInfo().getPaymentCardTypes().isEmpty() && app.canAddCards()) {
                        paymentList.addFooterView(footerView, null, true);
                    }

                    // The swipe header is added only for stores that process at the pump, which
                    // puts it at list position 0 and shifts the card rows down by one.
                    if (creditProcessingMode.equals(CreditProcessingMode.Mode.AtPump.getValue())) {
                        View headerView = getLayoutInflater().inflate(R.layout.payment_list_header, paymentList, false);

                        headerView.findViewById(R.id.swipe_card_payment_textview_small).setVisibility(View.GONE);
                        ((TextView) headerView.findViewById(R.id.swipe_card_payment_textview)).setText(getString(R.string.congo_swipe_card_at_pump));

                        paymentList.addHeaderView(headerView, null, true);
                    }

                    // The adapter is set after the header and footer are added.
                    paymentList.setAdapter(paymentCardManager.getSimpleAdapter());

                    builder.setView(dialogView);

                    final AlertDialog dialog = builder.create();

                    paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView <?> parent, View view, int position, long id) {

                            try {
                                // User selected Swipe
                                if (creditProcessingMode.equals(CreditProcessingMode.Mode.AtPump.getValue()) && position == 0) {
                                    paymentView.setText(getString(R.string.congo_swipe_card_at_pump));
                                    app.setPaymentCard((Card) null);
                                    app.setPaymentMethod("swipe");
                                    app.setSwipeSelected(true);

                                    dialog.dismiss();
                                }
                                // User selected a payment card; without the swipe header the position is bumped to keep the same offset
                                else {
                                    if (!creditProcessingMode.equals(CreditProcessingMode.Mode.AtPump.getValue())) {
                                        // Positions are mapped to adapter items by subtracting
                                        // one. For example, with the header, tapping position 2
                                        // reads item 1, the second card; without the header,
                                        // tapping position 0 becomes 1 and reads item 0, the first
                                        // card.
                                        position++;
                                        app.setSwipeSelected(false);
                                    }

                                    Intent i = new Intent(VerifyPump.this, PaymentCardFormActivity.class);

                                    // The footer is checked before indexing so the add-card row
                                    // opens PaymentCardFormActivity instead of being read as a
                                    // card.
                                    if (footerView.getId() == id) {
                                        startActivity(i);
                                    } else {
                                        Card card = (Card) paymentCardManager.getSimpleAdapter().getItem(position - 1);
                                        app.setPaymentCard(card);

                                        paymentView.setText(card.getName() + " " + card.getNumber());

                                        app.setSwipeSelected(false);
                                    }

                                    dialog.dismiss();
                                }//end if
                            } catch (Exception e) {
                                // Errors here are only logged, and the dialog stays open because
                                // dismiss is skipped.
                                logger.info(TAG, "error", e);
                            }
                        }
                    });

                    dialog.show();
                } catch (Exception e) {

                    logger.info(TAG, "Error", e);
                }
            }//end onclick
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is handled like cancel: it is tracked as "Back Button" and returns to
        // CongoPAPActivity with the finished extra before this screen is finished.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            statsTracker.sendEvent(TrackingTypes.Category.TRANSACTION, TrackingTypes.Event.CANCEL_PURCHASE, "Back Button", 0);

            Intent i = new Intent(this, CongoPAPActivity.class);
            i.putExtra("finished", true);
            startActivity(i);

            logger.debug(TAG, "Cancel VerifyPump, going back");

            finish();
        }

        // The event still goes to super for every key, so default back handling also runs on the
        // already-finishing activity.
        return super.onKeyDown(keyCode, event);
    }
}
