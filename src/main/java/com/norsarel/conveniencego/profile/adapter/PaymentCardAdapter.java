/*
 * Presents a list of payment cards as rows showing the card type and the card name with its masked
 * number. Every row uses the same view type, which is set through setViewType or defaults to
 * SIMPLE the first time it is queried. getView picks the detailed or simple row layout from that
 * type and refills recycled rows rather than inflating new ones.
 */
package com.norsarel.conveniencego.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.core.model.card.Card;

import java.util.List;

/**
 * Adapter for payment cards.
 */
public class PaymentCardAdapter extends BaseAdapter {
    
    /**
     * Row styles whose values double as the view type numbers the adapter reports.
     */
    public static enum PaymentCardViewType {
        SIMPLE (1), DETAILED (2);
        
        /**
         * Value for each PaymentCardViewType. Could be used for quick
         * comparisions.
         */
        private int value;
        
        private PaymentCardViewType(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
    }
    
    /**
     * Stored as given rather than copied, so later changes to the caller's list show up in counts
     * and rows.
     */
    List<Card> cards;
    Context context;
    private PaymentCardViewType viewType;
    
    public PaymentCardAdapter(Context context, List<Card> theCards) {
        this.cards = theCards;
        this.context = context;
    }


    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or beyond the list size give null instead of throwing; a negative position
        // still reaches List.get and throws.
        return (position < cards.size()) ? cards.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions report -1 in place of a card id.
        return (position < cards.size()) ? cards.get(position).getId() : -1;
    }

    @Override
    public int getItemViewType(int position) {
        // The first query without a set type stores SIMPLE, so later calls return 1 until
        // setViewType changes it; every position gets the same value.
        return this.viewType != null ? this.viewType.getValue() :
            (this.viewType = PaymentCardViewType.SIMPLE).getValue();
    }

    @Override
    public int getViewTypeCount() {
        // View types are the enum values themselves, so the count covers the largest value.
        return PaymentCardViewType.DETAILED.getValue() + 1;
    }

    @Override
    public View getView(int position, View convertitem, ViewGroup parent) {
        
        RelativeLayout rl; 
        
        // Both branches fill the same two text fields and differ only in the row layout they
        // inflate.
        if (this.getItemViewType(position) == PaymentCardViewType.DETAILED.getValue()) {
            Card card = cards.get(position);
                
            if (convertitem == null) {
                rl = (RelativeLayout) LayoutInflater.from(this.context).inflate(
                    R.layout.payment_card_item, parent, false);
        
            } else {
                // A recycled row is cast and refilled rather than inflated again.
                rl = (RelativeLayout) convertitem;
            }
        
            // A missing card type shows as an empty field rather than the text "null".
            String cardType = (card.getCardType() == null) ? "" : card.getCardType();
        
            TextView cardTypeText = (TextView) rl
                .findViewById(R.id.card_type);
            cardTypeText.setText(cardType);
        
            TextView cardMaskedText = (TextView) rl
                .findViewById(R.id.card_masked);
            // Example: the name "Travel" and the masked number "**** 4321" display as "Travel ****
            // 4321".
            cardMaskedText.setText(card.getCardName() + " " + card.getMaskedNumber());
        } else {
            Card card = cards.get(position);
                
            if (convertitem == null) {
                rl = (RelativeLayout) LayoutInflater.from(this.context).inflate(
                    R.layout.payment_card_item_simple, parent, false);
        
            } else {
                rl = (RelativeLayout) convertitem;
            }
        
            String cardType = (card.getCardType() == null) ? "" : card.getCardType();
        
            TextView cardTypeText = (TextView) rl
                .findViewById(R.id.card_type);
            cardTypeText.setText(cardType);
        
            TextView cardMaskedText = (TextView) rl
                .findViewById(R.id.card_masked);
            cardMaskedText.setText(card.getCardName() + " " + card.getMaskedNumber());
        }
        
        return rl;
    }
    
    /**
     * View type setter.
     * @param viewType View type for this payment card adapter.
     */
    public void setViewType(PaymentCardViewType viewType) {
        // Passing null makes the next getItemViewType call fall back to SIMPLE again.
        this.viewType = viewType;
    }
}
