/*
 * Runs a form screen for adding a new reward card or editing or deleting an existing one. onCreate
 * wires the views and picks add or edit mode from the intent extras "selection", "position" and
 * "frompayment". The user picks a card group and then one of its identifier options.
 * selectCardGroup and selectCardOption keep the chosen pair in selectedCardGroup and
 * selectedCardOption, and saveCard reads that pair to validate the number and build the saved
 * entry. Because findOptionName, selectCardOption and saveCard all read selectedCardGroup, a group
 * must be selected before any of them runs.
 */
package com.norsarel.conveniencego.profile.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsarel.conveniencego.R.id;
import com.norsarel.conveniencego.R.layout;
import com.norsarel.conveniencego.R.string;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.analytics.TrackingTypes.ScreenName;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.model.CardGroup;
import com.norsarel.conveniencego.core.model.CardOption;
import com.norsarel.conveniencego.model.cards.entries.ItemEntry;
import com.norsarel.conveniencego.model.cards.entries.ItemEntry.PaymentMode;
import com.norsarel.conveniencego.util.CardValidator;
import com.norsarel.conveniencego.payatpos.cache.BarcodeImageCache;
import com.norsarel.conveniencego.profile.cards.CardManager;
import com.norsarel.conveniencego.profile.cards.RewardCardManager;

import java.util.ArrayList;
import java.util.List;

public class RewardCardFormActivity extends BaseActivity
{
    /**
     * Singleton obtained in onCreate. It supplies the card-type labels and stores new or edited
     * cards.
     */
    private RewardCardManager rewardCardRepository;
    private TextView cardTypeTextView;
    private TextView identifierTypeTextView;
    EditText nicknameEditText;
    EditText cardNumberEditText;
    CompoundButton setupPaymentCheckBox;
    /**
     * The card being edited, looked up by id in edit mode. It is left unset in add mode.
     */
    private ItemEntry editingCard;
    private CardGroup selectedCardGroup;
    /**
     * Null when the selected group has no options. Otherwise it is the option whose hint, length
     * limit and payment mode drive the number field and saveCard.
     */
    private CardOption selectedCardOption;

    Button addCardButton;
    Button cancelButton;
    /**
     * Set to true only once an existing card has been loaded. While false, saveCard adds a new
     * card instead of updating one.
     */
    boolean editMode;
    /**
     * -1 means no existing card. Otherwise it is the row position from the intent, used with
     * whichever list adapter the intent names.
     */
    int cardPosition;
    private final String logTag = RewardCardFormActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // If the app is not initialized, the method returns before setContentView, so none of the
        // view fields are assigned.
        if (!AppController.getInstance().isInitialized())
        {
            return;
        }
        
        setContentView(layout.activity_reward_card_form);
        
        // Any exception during setup is logged and closes the screen, so a half-built form is
        // never shown.
        try {
	        rewardCardRepository = RewardCardManager.getInstance(this);
	
	        nicknameEditText = (EditText)findViewById(id.congo_activity_reward_card_editText_nickname);
	        cardNumberEditText = (EditText)findViewById(id.congo_activity_reward_card_editText_cardnumber);
	        setupPaymentCheckBox = (CompoundButton)findViewById(id.congo_activity_reward_card_checkBox_setuppayment);
	        cardTypeTextView = (TextView)findViewById(id.congo_activity_reward_card_form_textView_cardType);
	        identifierTypeTextView = (TextView)findViewById(id.congo_activity_reward_card_form_textView_identifierType);
	        addCardButton = (Button)findViewById(id.congo_activity_reward_card_button_addCard);
	        cancelButton = (Button)findViewById(id.congo_activity_reward_card_button_cancel);
	
	        ArrayAdapter<String> cardTypesAdapter = rewardCardRepository.getLabelAdapter();
	        // The first label is shown at once, but selectCardGroup(0) below replaces it with the
	        // first group's own name and selects that group's options.
	        cardTypeTextView.setText(cardTypesAdapter.getItem(0));
	        
	        selectCardGroup(0);
	        
	        
	        // Tapping the card type opens a dialog that lists the labels. The tapped row index
	        // goes straight to selectCardGroup, so the label adapter's order must match the order
	        // of getCardGroups.
	        cardTypeTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{
					    AlertDialog.Builder builder = new AlertDialog.Builder(RewardCardFormActivity.this);
						LayoutInflater inflater = getLayoutInflater();
						View view = inflater.inflate(layout.payment_fragment_layout, null);
						builder.setView(view);
						
						ListView list = (ListView)view.findViewById(id.paymentCardList);
	
						list.setAdapter(rewardCardRepository.getLabelAdapter());
						
						final AlertDialog a = builder.create();
						list.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
			                @Override
			                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			                {
			                	 try
			                     {
			                	     // The group is selected before dismiss. If the selection
			                	     // throws, the exception is swallowed and the dialog stays
			                	     // open.
			                	     selectCardGroup(position);
			                         a.dismiss();
			                     }
			                     catch (Exception e)
			                     {
			                     }
			                }
		                });
	
						a.show();
					}
					catch(Exception e)
					{
						Log.e(logTag, "error", e);
					}
				}
			});
	        
	        // Edit mode needs both the "selection" flag and a position other than -1. If
	        // "selection" is true but the position is -1, editMode stays false and the delete
	        // button is left as the layout has it.
	        if (getIntent().getBooleanExtra("selection", false)) {
	            cardPosition = getIntent().getIntExtra("position", -1);
	            if (cardPosition != -1)
	            {
	            	statsTracker.sendView(ScreenName.EDIT_LOYALTY_CARD);
	            	
	            	RewardCardManager rewardCardManager = RewardCardManager.getInstance(this);
	            	
		            CardManager cardManager = CardManager.getInstance(this);
		
		            // The position refers to a different list depending on "frompayment": the
		            // detailed adapter of the payment card list, or the simple adapter of the
		            // reward list. In both cases the row's item id, cast to int, is the card id
		            // passed to findCard.
		            if (getIntent().getBooleanExtra("frompayment", false))
		            {
		                editingCard = rewardCardManager.findCard((int) cardManager.getDetailedAdapter().getItemId(cardPosition));
		            } 
		            else
		            {
		            	editingCard = rewardCardManager.findCard((int) rewardCardManager.getSimpleAdapter().getItemId(cardPosition));
		            }
		            
		            nicknameEditText.setText(editingCard.getNickname());
		            cardNumberEditText.setText(editingCard.getCardNumber());
		            // Focusing the number field wipes it, so the user must retype the whole
		            // number. If the field is never focused, it keeps the stored number and
		            // saveCard keeps that number unchanged.
		            cardNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	
	                    @Override
	                    public void onFocusChange(View view, boolean hasFocused) {
	                        if (hasFocused) {
	                            cardNumberEditText.setText("");
	                            
	                        }
	                    }
	                });
		            setupPaymentCheckBox.setChecked(editingCard.isSetupPayment());
		            
		            int groupId = editingCard.getGroupId();
		            int optionId = editingCard.getOptionId();
		            
		            // selectCardGroup overwrites this text with the group's name and selects
		            // option 0. The next two calls then restore the stored option's name and make
		            // that option current.
		            cardTypeTextView.setText(editingCard.getCardTypeName());
		            // The stored group id is mapped to a list position, because selectCardGroup
		            // takes an index, not an id.
		            selectCardGroup(app.getCompanyInfo().getCardGroupIndex(groupId));
		            identifierTypeTextView.setText(findOptionName(editingCard.getOptionCode()));
		
		            // This must run after selectCardGroup, because getOptionIndex is called on the
		            // group that was just selected.
		            selectCardOption(selectedCardGroup.getOptionIndex(optionId));
		
		            editMode = true;
		            
		            // The delete button is shown and wired only in edit mode. The add branch below
		            // hides it.
		            Button deleteCardButton = (Button)findViewById(id.congo_activity_reward_card_button_delete);
		            deleteCardButton.setText(this.getString(string.congo_rewardcardform_delete));
		            deleteCardButton.setVisibility(View.VISIBLE);
	                deleteCardButton.setOnClickListener(new Button.OnClickListener() {
	                    @Override
	                    public void onClick(View view) {
	                        deleteCard();
	                    }
	                });
	                
	                nicknameEditText.requestFocus();
	            }
	        } else
	        {
	            statsTracker.sendView(ScreenName.ADD_LOYALTY_CARD);
	            editMode = false;
	            cardPosition = -1;
	            findViewById(id.congo_activity_reward_card_button_delete).setVisibility(View.GONE);
	            
	            nicknameEditText.requestFocus();
	        }
	
	        // Cancel hides the soft keyboard before finish, using the add button's window token.
	        cancelButton.setText(this.getString(string.congo_rewardcardform_cancel));
	        cancelButton.setVisibility(View.VISIBLE);
	        cancelButton.setOnClickListener(new Button.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(addCardButton.getWindowToken(), 0);
	                finish();
	            }
	        });
        }
        catch (Exception e) {
        	Log.e(logTag, "error", e);
        	finish();
        }
        // This runs after the try/catch, even when setup failed and finish was already called. It
        // does not run after the early return for an uninitialized app.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    

    /**
     * Looks up the name of the selected group's option with the given code.
     * 
     * @param code The code of the Identifier to search for.
     * @return The matching option name, or an empty string if none matches.
     */
    private String findOptionName(String code)
    {
        // Scans the selected group's options in order and returns the name of the first option
        // whose code equals the argument. The equals call is made on each option's code, so an
        // option with a null code would throw.
        for (int i = 0; i < selectedCardGroup.getOptions().size(); i++)
        {
            if (selectedCardGroup.getOptions().get(i).getCode().equals(code))
            {
                return selectedCardGroup.getOptions().get(i).getName();
            }
        }
        return "";
    }
    
    /**
     * position must be a valid index into the company's card groups, or get throws. The option
     * count then picks one of three branches: no options clears selectedCardOption and leaves the
     * identifier view as it was; one option hides the identifier picker and selects that option;
     * more than one shows the picker.
     */
    private void selectCardGroup(int position)
    {
        selectedCardGroup = app.getCompanyInfo().getCardGroups().get(position);
        cardTypeTextView.setText(selectedCardGroup.getName());
    	// Check for multiple identifiers by counting the number of options provided
        if (selectedCardGroup.getOptions() == null || selectedCardGroup.getOptions().isEmpty())
        {
            selectedCardOption = null;
        }
        else if (selectedCardGroup.getOptions().size() == 1)
        {
            identifierTypeTextView.setVisibility(View.GONE);
            selectCardOption(0);
        }
        else if(selectedCardGroup.getOptions().size() > 1)
        {
            identifierTypeTextView.setVisibility(View.VISIBLE);
            List<String> arrayList = new ArrayList<String>();
            for (CardOption option : selectedCardGroup.getOptions())
            {
                arrayList.add(option.getName());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1,
                    arrayList);
            identifierTypeTextView.setText(findOptionName(adapter.getItem(0)));
            
            // Selecting option 0 also sets the identifier text, the number field's hint and length
            // limit, and the visibility of the payment checkbox for that option.
            selectCardOption(0);
            
            // The click listener stays on the identifier view after the user switches to a
            // single-option group, but that view is then hidden.
            identifierTypeTextView.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View v) {
					try
					{
					    AlertDialog.Builder builder = new AlertDialog.Builder(RewardCardFormActivity.this);
					    // Keeps a direct reference to the activity for the nested item-click
					    // listener below.
					    final RewardCardFormActivity parent = RewardCardFormActivity.this;
						LayoutInflater inflater = getLayoutInflater();
						View view = inflater.inflate(layout.payment_fragment_layout, null);
						builder.setView(view);
						
						ListView list = (ListView)view.findViewById(id.paymentCardList);
	
					    // The option names are rebuilt on every tap from the group selected at
					    // that moment, so the list always matches the current group.
					    List<String> arrayList = new ArrayList<String>();
					    for (CardOption option : selectedCardGroup.getOptions())
					    {
					        arrayList.add(option.getName());
					    }
						
						list.setAdapter(new ArrayAdapter<String>(parent,
							    android.R.layout.simple_list_item_1,
							    arrayList));
						
						final AlertDialog a = builder.create();
						list.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
			                @Override
			                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			                {
			                	 try
			                     {
			                	     parent.selectCardOption(position);
			                         a.dismiss();
			                     }
			                     catch (Exception e)
			                     {
			                     }
			                }
		                });
	
						a.show();
					}
					catch(Exception e)
					{
						Log.e(logTag, "error", e);
					}
				}
			});
        }
    }
    
    /**
     * position must be a valid index into the selected group's options. Callers pass 0 or a row
     * index from the option list, which is built in the same order.
     */
    private void selectCardOption(int position)
    {
        selectedCardOption = selectedCardGroup.getOptions().get(position);
        
        identifierTypeTextView.setText(findOptionName(selectedCardOption.getCode()));
        
        // The option's name becomes an italic hint, so the empty number field shows which
        // identifier it expects.
        CharSequence hint = Html.fromHtml("<i>" + selectedCardOption.getName() + "</i>");
        cardNumberEditText.setHint(hint);
        
        // setFilters replaces every filter on the field with this single length limit. For
        // example, with a max length of 16, a seventeenth character is rejected.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(selectedCardOption.getMaxLength());
        cardNumberEditText.setFilters(filterArray);
        
        // The numberless check comes first, so a numberless option hides the payment checkbox
        // whatever its mode. After that, Ask, ForceYes and DefaultPayment show it, None hides it,
        // and any other mode shows it only when the option has a setup option.
        if (selectedCardOption.isNumberless())
        {
        	setupPaymentCheckBox.setVisibility(View.GONE);
        	findViewById(id.congo_activity_reward_card_textView_cardOptions).setVisibility(View.GONE);
        }
        else if (selectedCardOption.getMode() == PaymentMode.None.getValue())
        {
        	setupPaymentCheckBox.setVisibility(View.GONE);
        	findViewById(id.congo_activity_reward_card_textView_cardOptions).setVisibility(View.GONE);
        }
        else if (selectedCardOption.getMode() == PaymentMode.Ask.getValue() || 
        		selectedCardOption.getMode() == PaymentMode.ForceYes.getValue() || 
        		selectedCardOption.getMode() == PaymentMode.DefaultPayment.getValue())
        {
        	setupPaymentCheckBox.setVisibility(View.VISIBLE);
        	findViewById(id.congo_activity_reward_card_textView_cardOptions).setVisibility(View.VISIBLE);
        }
        else if (selectedCardOption.hasSetupOption())
        {
        	setupPaymentCheckBox.setVisibility(View.VISIBLE);
        	findViewById(id.congo_activity_reward_card_textView_cardOptions).setVisibility(View.VISIBLE);
        }
        else
        {
        	setupPaymentCheckBox.setVisibility(View.GONE);
        	findViewById(id.congo_activity_reward_card_textView_cardOptions).setVisibility(View.GONE);
        }
        
    }

    /**
     * The add button is disabled before finishing so that a tap arriving while the screen closes
     * cannot start a save.
     */
    public void cancelCard(View v) {
        addCardButton.setClickable(false);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(cancelButton.getWindowToken(), 0);
        finish();
    }

    /**
     * The add button stays disabled for the rest of this call. It is enabled again only from the
     * invalid-card dialog, because every other path finishes the activity.
     */
    public void saveCard(View v) {
        addCardButton.setClickable(false);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(addCardButton.getWindowToken(), 0);

        try {
	        //check if editing a card if the card number was the obfuscated numbers
	        //then do save without change that number.
	        String cardNumber = cardNumberEditText.getText().toString();
	        // An untouched number field still holds the stored number, which is saved as it is.
	        if (editMode && cardNumber.equals(editingCard.getCardNumber()))
	        {
	            cardNumber = editingCard.getCardNumber();
	        }
	        
	        // A numberless option always saves with payment set up. Ask, ForceYes and
	        // DefaultPayment take the checkbox state, so ForceYes with the box unchecked yields
	        // false. None and any unknown mode yield false.
	        boolean setupPayment = false;
	        
	        if(selectedCardOption.isNumberless())
	        	setupPayment = true;
	        else if (selectedCardOption.getMode() == PaymentMode.Ask.getValue())
        	setupPayment = setupPaymentCheckBox.isChecked(); 
	        
	        else if (selectedCardOption.getMode() == PaymentMode.ForceYes.getValue())
	        	setupPayment = setupPaymentCheckBox.isChecked();
	        else if (selectedCardOption.getMode() == PaymentMode.DefaultPayment.getValue())
	        	setupPayment = setupPaymentCheckBox.isChecked();
	        else if (selectedCardOption.getMode() == PaymentMode.None.getValue())
	        	setupPayment = false;
	        else
	        	setupPayment = false;
	        
            // The card is rejected when the option's own validation fails for this number and
            // payment flag, or when CardValidator reports the number as blocked.
            if (!selectedCardOption.validateCard(cardNumber, setupPayment) || CardValidator.isBlocked(cardNumber))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(string.congo_title_invalid_payment));
                builder.setMessage(getResources().getString(string.congo_msg_invalid_payment));
                // The dialog cannot be dismissed by back or an outside tap. Pressing OK is the
                // only way back to the form, and it re-enables the add button.
                builder.setCancelable(false);

                builder.setPositiveButton(
                    getResources().getString(string.congo_ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        RewardCardFormActivity.this.addCardButton.setClickable(true);
                    }
                });
                builder.show();
                
            }
            else
            {
            	// Only a new card with an empty nickname gets the group's name as its nickname. In
            	// edit mode an emptied nickname is saved empty.
            	if ((nicknameEditText.getText() == null || nicknameEditText.getText().toString().equals(""))
            			&& cardPosition == -1)
                {
                    nicknameEditText.setText(selectedCardGroup.getName());
                }
                
                // A fresh entry is filled entirely from the form and the current selection. In
                // edit mode nothing is copied over from editingCard except what the form shows.
                ItemEntry reward = new ItemEntry();
                reward.setNickname(nicknameEditText.getText().toString());
                reward.setCardTypeName(selectedCardGroup.getName());
                reward.setGroupId(selectedCardGroup.getId());
                reward.setOptionId(selectedCardOption.getId());
                reward.setOptionCode(selectedCardOption.getCode());
                reward.setCardNumber(cardNumber);
                reward.setSetupPayment(setupPayment);
                ItemEntry savedReward = null;
                // An edit replaces the edited card in the reward list (cardPosition may index the
                // payment list). Only a new card is also registered
                // with the app, using the entry the repository returned.
                if (editMode)
                {
                	// The index comes from searching the repository's current list for
                	// editingCard, not from cardPosition.
                	savedReward =this.rewardCardRepository.updateCard(this.rewardCardRepository.getCards().indexOf(editingCard), reward);
                }
                else
                {
                	savedReward = this.rewardCardRepository.addCard(reward);
                	app.setRewardCard(savedReward);
                }
                
                // The barcode cache is refreshed for the entry the repository returned, whether
                // the card was added or updated.
                BarcodeImageCache.getInstance(this).forceUpdate(savedReward, null);
                Toast.makeText(RewardCardFormActivity.this, getString(string.save_card_toast), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        catch(Exception e) {
        	// A failure anywhere in saving is logged and closes the form, without a message to the
        	// user.
        	Log.e(logTag, "error", e);
        	finish();
        }

    }

    /**
     * Without an existing card there is nothing to delete, so the screen simply closes. With one,
     * a confirmation dialog is shown.
     */
    public void deleteCard() {
        if (cardPosition != -1)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(addCardButton.getWindowToken(), 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getString(string.congo_rewardcardform_areyousure));

            builder.setPositiveButton(
                    getResources().getString(string.congo_ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
	                            RewardCardManager rewardCardManager = RewardCardManager.getInstance(RewardCardFormActivity.this);
	                            // Removes the same entry object that was loaded for editing, then
	                            // confirms with a toast and closes the screen.
	                            rewardCardManager.removeCard(editingCard);

                                Toast.makeText(RewardCardFormActivity.this, getString(string.deleted_card_toast), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            catch (Exception e) {
                                // A failed removal is logged and still closes the screen, and no
                                // deletion toast is shown.
                                Log.e(logTag, "delete error", e);
                                finish();
                            }
                        }
                    });
            builder.setNegativeButton(
                    getResources().getString(string.congo_cancel_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling only closes the dialog and leaves the form open with its
                            // current input.
                            dialog.cancel();
                        }
                    });

            builder.create().show();
        }
        else
        {
            finish();
        }
    }
}
