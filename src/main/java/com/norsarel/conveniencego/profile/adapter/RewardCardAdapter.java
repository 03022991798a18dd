/*
 * Presents reward card entries as list rows with the entry name, masked number and card type. One
 * view type covers all rows: it is set by setViewType, or falls back to SIMPLE the first time it
 * is asked for. getView uses that type to choose between the detailed and simple row layouts, and
 * refills a recycled row when one is given.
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
import com.norsarel.conveniencego.model.cards.entries.ItemEntry;

import java.util.List;

/**
 * Adapter for reward cards.
 */
public class RewardCardAdapter extends BaseAdapter {
    
    /**
     * Row styles; each value is also the number the adapter reports as its view type.
     */
    public static enum RewardCardViewType {
        SIMPLE (1),
        DETAILED (2);
        
        /**
         * Value for each RewardCardViewType. Could be used for quick
         * comparisions.
         */
        private int value;
        
        private RewardCardViewType(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
    }
    
    /**
     * Kept as given rather than copied, so the count and rows follow the caller's list.
     */
    List<ItemEntry> cards;
    Context context;
    private RewardCardViewType viewType;
    
    public RewardCardAdapter(Context context, List<ItemEntry> theCards) {
        this.cards = theCards;
        this.context = context;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        // At or beyond the list end this returns null; a negative position still throws from
        // List.get.
        return (position < cards.size()) ? cards.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Rows are identified by their entry id, and -1 marks an out-of-range position.
        return (position < cards.size()) ? cards.get(position).getEntryId() : -1;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Stores SIMPLE when no type was set, so every position reports the same value from then
        // on.
        return this.viewType != null ? this.viewType.getValue() : 
                        (this.viewType = RewardCardViewType.SIMPLE).getValue();
    }

    @Override
    public int getViewTypeCount() {
        // View type values are used directly as indices, so the count must exceed the largest one.
        return RewardCardViewType.DETAILED.getValue() + 1;
    }

    @Override
    public View getView(int position, View convertitem, ViewGroup parent) {
        
        RelativeLayout rl = null;
        // The view type is always 1 or 2, so one of these branches runs and rl is assigned.
        if (this.getItemViewType(position) == RewardCardViewType.DETAILED.getValue()) {
            ItemEntry card = cards.get(position);
            
            if (convertitem == null) {
                rl = (RelativeLayout) LayoutInflater.from(this.context).inflate(
                    R.layout.reward_card_item, parent, false);
        
            } else {
                // A recycled row is cast and refilled instead of inflating a new one.
                rl = (RelativeLayout) convertitem;
            }
            
            // A null card type becomes an empty string, so the field shows blank rather than
            // "null".
            String cardType = (card.getCardType() == null) ? "" : 
                card.getCardType();
            
            TextView cardMaskedText = (TextView) rl
                .findViewById(R.id.card_masked);
            // Example: the entry name "Fuel Club" and the masked number "**** 9876" show as "Fuel
            // Club **** 9876".
            cardMaskedText.setText(card.getEntryName() + " " + card.getMaskedNumber());
        
            TextView cardTypeText = (TextView) rl
                .findViewById(R.id.card_type);
            cardTypeText.setText(cardType);
        } else if (this.getItemViewType(position) == RewardCardViewType.SIMPLE.getValue()) {
            ItemEntry card = cards.get(position);
            
            if (convertitem == null) {
                rl = (RelativeLayout) LayoutInflater.from(this.context).inflate(
                    R.layout.reward_card_item_simple, parent, false);
        
            } else {
                rl = (RelativeLayout) convertitem;
            }
            
            String cardType = (card.getCardType() == null) ? "" : 
                card.getCardType();
            
            TextView cardMaskedText = (TextView) rl
                .findViewById(R.id.card_masked);
            cardMaskedText.setText(card.getEntryName() + " " + card.getMaskedNumber());
        
            TextView cardTypeText = (TextView) rl
                .findViewById(R.id.card_type);
            cardTypeText.setText(cardType);
        }
    
        return rl;
    }
    
    /**
     * View type setter.
     * @param viewType View type for this reward card adapter.
     */
    public void setViewType(RewardCardViewType viewType) {
        // Passing null makes the next getItemViewType call fall back to SIMPLE again.
        this.viewType = viewType;
    }
}
