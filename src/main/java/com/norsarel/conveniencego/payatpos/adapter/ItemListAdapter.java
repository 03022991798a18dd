/*
 * Presents a list of Card objects in the platform's one-line text row layout, each row showing the
 * card's toString() text.
 */
package com.norsarel.conveniencego.payatpos.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.norsarel.conveniencego.core.model.card.Card;

import java.util.List;

public class ItemListAdapter extends ArrayAdapter<Card> {
	
	List<Card> items;
    Context context;
    
	public ItemListAdapter(Context context, List<Card> items) {
		super(context, android.R.layout.simple_list_item_1, items);
		this.items = items;
        this.context = context;
	}
}
