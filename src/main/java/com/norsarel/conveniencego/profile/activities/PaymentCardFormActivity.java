/*
 * Form for adding a payment card or editing one already stored through CardManager. onCreate fills
 * the views and picks the mode from the launching Intent: with "selection" true and a "position"
 * other than -1 it loads that card and shows a delete button, otherwise it starts an empty form.
 * selectCardType keeps selectedCardType, the type label and the number field's length limit
 * together. saveCard validates the number against the selected type, then updates or adds the
 * card, refreshes its barcode image and closes. confirmDelete asks before removing the card at
 * cardPosition.
 */
package com.norsarel.conveniencego.profile.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.core.model.OfferFilter;
import com.norsarel.conveniencego.core.cards.model.CouponEntry;
import com.norsarel.conveniencego.payatpos.cache.BarcodeImageCache;
import com.norsarel.conveniencego.profile.cards.CardManager;
import com.norsarel.conveniencego.analytics.TrackingTypes.ScreenName;

public class PaymentCardFormActivity extends BaseActivity {

	private EditText nicknameInput;
	private EditText cardNumberInput;
	private Button addCardButton;
	private TextView cardTypeView;
	private CardManager cardManager;
	/**
	 * True only when an existing card was loaded; saveCard uses it to choose between update and
	 * add and to keep the stored full number.
	 */
	private boolean editMode;
	/**
	 * Index of the edited card in CardManager's detailed adapter, or -1 when adding; confirmDelete
	 * and the nickname default test it.
	 */
	private int cardPosition;
	/**
	 * Type whose validation and max length apply to the number field; set by selectCardType or, in
	 * edit mode, from the stored card's type key.
	 */
	private OfferFilter selectedCardType;
	/**
	 * Only assigned in edit mode, and saveCard reads it only when editMode is true.
	 */
	private CouponEntry editingCard;
	private final String tag = PaymentCardFormActivity.class.getSimpleName();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                if (app.isInitialized()) {
                    setContentView(R.layout.activity_payment_card_form);

                    cardManager = CardManager.getInstance(this);
                    nicknameInput = (EditText) findViewById(R.id.congo_activity_payment_card_form_payment_editText_nickname);
                    cardNumberInput = (EditText) findViewById(R.id.congo_activity_payment_card_form_editText_cardnumber);
                    addCardButton = (Button) findViewById(R.id.congo_activity_payment_card_form_button_addCard);
                    cardTypeView = (TextView) findViewById(R.id.congo_activity_payment_card_form_textView_cardType);

                    // Text tray select logic
                    ArrayAdapter<String> adapter = cardManager.getLabelAdapter();
                    // Picks the first type as the default; selectCardType(0) then replaces this
                    // label with that type's own name and sets the length limit.
                    cardTypeView.setText(adapter.getItem(0));
                    selectCardType(0);
                    cardTypeView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(PaymentCardFormActivity.this);
                                    LayoutInflater inflater = getLayoutInflater();
                                    View view = inflater.inflate(R.layout.payment_fragment_layout, null);
                                    final ListView list = (ListView) view.findViewById(R.id.paymentCardList);
                                    // The tapped row position is passed straight to selectCardType
                                    // as an index into getPaymentCardTypes(), so the label adapter
                                    // must list types in that same order.
                                    list.setAdapter(cardManager.getLabelAdapter());
                                    builder.setView(view);
                                    final AlertDialog dialog = builder.create();
                                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                                            try {
                                                selectCardType(position);
                                                dialog.dismiss();
                                            } catch (Exception ex) { }
                                        }
                                    });
                                    dialog.show();
                                } catch (Exception e) {
                                        Log.e(tag, "error", e);
                                }
                            }
                    });

                    // Edit mode needs both the "selection" flag and a "position" other than -1;
                    // the add branch runs only when "selection" is false or missing.
                    if (getIntent().getBooleanExtra("selection", false)) {
                        cardPosition = getIntent().getIntExtra("position", -1);
                        if (cardPosition != -1) {
                            // Focus goes to the nickname, so the number field keeps the card's
                            // display number until the user moves into it.
                            nicknameInput.requestFocus();
                            statsTracker.sendView(ScreenName.EDIT_PAYMENT_CARD);
                            editingCard = (CouponEntry) cardManager.getDetailedAdapter().getItem(cardPosition);
                            nicknameInput.setText(editingCard.getNickname());
                            // The length limit comes from the stored card's type, not from the
                            // default type chosen above.
                            cardNumberInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(app.getCompanyInfo().getPaymentCardType(editingCard.getCardTypeKey()).getMaxLength()) });
                            cardNumberInput.setText(editingCard.getDisplayNumber());
                            // always clear the number field on focus
                            cardNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          	                  public void onFocusChange(View v, boolean hasFocus) {
          	                        // Any edit therefore starts from an empty field; if the field
          	                        // is never focused, saveCard sees the unchanged display number
          	                        // and swaps in the stored full number.
          	                        if(hasFocus){ 
          	                          cardNumberInput.setText("");
          	                           }
          	                  }
          	                });

                            // this sets the previous values
                            cardTypeView.setText(editingCard.getCardTypeName());
                            editMode = true;
                            // Overrides the default from selectCardType(0), so validation uses the
                            // stored card's type.
                            selectedCardType = app.getCompanyInfo().getPaymentCardType(editingCard.getCardTypeKey());

                            // delete button for the selected card
                            Button b = (Button) findViewById(R.id.congo_activity_payment_card_form_button_delete);
                            b.setText(getString(R.string.congo_rewardcardform_delete));
                            b.setVisibility(View.VISIBLE);
                            b.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {;
                                        confirmDelete();
                                    }

                            });

                        }
                    }else {
                        statsTracker.sendView(ScreenName.ADD_PAYMENT_CARD);
                        editMode = false;
                        cardPosition = -1;
                        // Adding has no card to delete, so the delete button is hidden.
                        findViewById(R.id.congo_activity_payment_card_form_button_delete).setVisibility(View.GONE);
                        nicknameInput.requestFocus();
                    }
                    Button b = ((Button) findViewById(R.id.congo_activity_payment_card_form_button_cancel));
                    // Cancel closes the form without saving in both modes.
                    b.setText(getString(R.string.congo_rewardcardform_cancel));
                    b.setVisibility(View.VISIBLE);
                    b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PaymentCardFormActivity.this.finish();
                            }
                    });
                }
            } catch (Exception e) {
                    Log.e(tag, "error", e);
            }
    }

    public void selectCardType(int position) {
            // The position indexes getPaymentCardTypes() directly. Choosing position 2 makes the
            // third type's name the label and its max length the field's only input filter,
            // replacing any earlier limit.
            selectedCardType = (OfferFilter) app.getCompanyInfo().getPaymentCardTypes().get(position);
            cardTypeView.setText(selectedCardType.getName());
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(selectedCardType.getMaxLength());
            cardNumberInput.setFilters(FilterArray);
    }

    public void saveCard(View v) {
            // Disabled at once so a second tap cannot save twice; a successful save finishes the
            // activity, and only OK on the invalid-number dialog turns the button back on.
            addCardButton.setClickable(false);
            try {

                    // an unchanged number keeps the stored full card number
                    String cardNumber = cardNumberInput.getText().toString();
                    // An untouched field in edit mode still shows the display number, so the
                    // stored full number is validated and saved instead; a typed number is used as
                    // entered.
                    if (editMode && cardNumber.equals(editingCard.getDisplayNumber())) {
                            cardNumber = editingCard.getCardNumber();
                    }

                    Boolean result = selectedCardType.isValid(cardNumber);

                    if (result){
                            // An empty nickname is filled with the type name only when adding; an
                            // edited card can keep a blank nickname.
                            if ((nicknameInput.getText() == null || nicknameInput.getText().toString().equals("")) && cardPosition == -1) {
                                    nicknameInput.setText(selectedCardType.getName());
                            }
                            CouponEntry entry = new CouponEntry();
                            entry.setNickname(nicknameInput.getText().toString());
                            entry.setCardNumber(cardNumber);
                            entry.setCardTypeName(cardTypeView.getText().toString()); // what cc text box says
                            entry.setTypeId(selectedCardType.getTypeId());
                            entry.setTypeCode(selectedCardType.getTypeCode());

                            CouponEntry ce = null;
                            if (editMode) {
                                // Updating replaces the card at cardPosition; adding also makes
                                // the new card the app's current payment card through
                                // setPaymentCard.
                                ce = cardManager.updatePaymentCard(cardPosition, entry);
                            } else {
                                ce = cardManager.addPaymentCard(entry);
                                app.setPaymentCard(ce);
                            }
                            // regenerate the barcode image for the saved card
                            BarcodeImageCache.getInstance(this).forceUpdate(ce, null);

                            Toast.makeText(this, getString(R.string.save_card_toast), Toast.LENGTH_SHORT).show();
                            finish();
                    }else {
                            // An invalid number keeps the form open with the user's input, behind
                            // an explanation dialog.
                            AlertDialog.Builder alert = new AlertDialog.Builder(this);

                            alert.setTitle(getResources().getString(R.string.congo_title_invalid_payment));
                            alert.setMessage(getResources().getString(R.string.congo_msg_invalid_payment));
                            alert.setPositiveButton(getResources().getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {					
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                            dialog.cancel();
                                            addCardButton.setClickable(true);
                                    }
                            });
                            alert.show();		


                    }

            }  catch (Exception e) {
                    Log.e(tag, "error", e);
            }
    }

    public void confirmDelete () {
            if (cardPosition != -1) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setMessage(getString(R.string.congo_paymentcardform_areyousure));
                    alert.setPositiveButton(getResources().getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                    try {
                                            // Runs only after OK; the card is removed by
                                            // cardPosition, the same index used to load it in
                                            // onCreate.
                                            CardManager cm = CardManager.getInstance(PaymentCardFormActivity.this);
                                            cm.removePaymentCard(cardPosition);
                                            Toast.makeText(PaymentCardFormActivity.this, PaymentCardFormActivity.this.getString(R.string.deleted_card_toast), Toast.LENGTH_SHORT).show();
                                            finish();
                                    } catch (Exception e) {
                                            Log.e(PaymentCardFormActivity.this.tag, "error", e);
                                    }				
                            }
                    });
                    alert.setNegativeButton(getResources().getString(R.string.congo_cancel_button), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();								
                            }
                    });
                    alert.create().show();

            } else {
                    // With no card loaded there is nothing to remove, so the form just closes.
                    finish(); 
            }
    }
}
