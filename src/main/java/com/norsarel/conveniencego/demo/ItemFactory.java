/*
 * Builds LineItem objects for the demo flow from loose values. createItem copies its arguments
 * into the setters of a new LineItem; the class creates its single instance eagerly when it loads.
 */
package com.norsarel.conveniencego.demo;

import com.norsarel.conveniencego.core.model.receipt.LineItemSummary.ItemType;
import com.norsarel.conveniencego.core.model.receipt.LineItemSummary.LineItem;

public class ItemFactory {
	
	private static ItemFactory instance = new ItemFactory();
	
	public static ItemFactory getInstance() { return instance; }
	
	private ItemFactory() {
	}
	
	public synchronized LineItem createItem(
			int id, // itemId
			String name, // description
			double value,
			double tax,
			double subtotal,
			int quantity,
			ItemType type, 
			String productCode,
			double unitPrice, // unit price
			int lineNumber,
			boolean eqp 
	) {
		LineItem li = new LineItem();
		
		li.setFlag(eqp);
		li.setValue(value);
		li.setTax(tax);
		li.setSubtotal(subtotal);
		// Stores the enum constant's name, not the enum itself.
		li.setItemType(type.name());
		li.setId(id);
		li.setQuantity(quantity);
		li.setName(name);
		// The unit price ends up as the item's savings, which ReceiptBuilder.calculateSavings adds
		// up.
		li.setSavings(unitPrice);
		li.setLineNumber(lineNumber);

		return li;
	}
	
}
