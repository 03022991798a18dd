/*
 * Builds a plain-text demo fuel receipt and the matching line-item summary, keeping
 * per-transaction state in one shared instance. addItem and removeItem keep JSON store items per
 * transaction id, and setTransactionFlag records loyalty. createSale reads the fueling info from
 * AppController, builds fuel and discount LineItems, stores the summary, then calls buildReceipt.
 * buildReceipt lays out lines in 20-character columns and reads that summary back for the savings
 * line. Receipt and sequence numbers are counters set in initialize.
 */
package com.norsarel.conveniencego.demo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.model.receipt.LineItemSummary;
import com.norsarel.conveniencego.core.model.receipt.LineItemSummary.ItemType;
import com.norsarel.conveniencego.core.model.receipt.LineItemSummary.LineItem;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.util.DeviceInfo;
import com.norsarel.conveniencego.device.PricingManager;

import org.apache.commons.lang3.StringUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptBuilder {
	
	private static final String TAG = ReceiptBuilder.class.getName();

	private static ReceiptBuilder instance;
	
	private Context context;
	private AppController congoContext;
	private DiagnosticLogger logger = DiagnosticLogger.getInstance();
	private DeviceInfo deviceInfo;
	private int terminalNumber;
	private double savings;
	private int receiptNumber;
	private int sequence;

	/**
	 * Transaction id to the JSON items added for it. buildReceipt reads each item's "price"
	 * (cents, as text), "name", "sellCarWash" and "serialNumber"; removeItem matches on
	 * "mobileLineNumber".
	 */
	private Map<Integer, List<JSONObject>> items;

	/**
	 * Transaction id to whether loyalty applies; an id missing here counts as false.
	 */
	private Map<Integer, Boolean> transactionFlags;

	private PricingManager pricing;
	
	/**
	 * The context matters only on the first call; later calls return the existing instance
	 * whatever they pass.
	 */
	public static synchronized ReceiptBuilder getInstance(Context c) {
		if ( instance == null ) {
			if ( c instanceof Application)
				instance = new ReceiptBuilder(c);
			else if ( c instanceof Activity ) {
				instance = new ReceiptBuilder(c.getApplicationContext());
			}
			else
				throw new RuntimeException("Context must be Application or Activity");
		}
		return instance;
	}
	
	/**
	 * context must be set before initialize, which reads the sequence number through DeviceInfo.
	 */
	private ReceiptBuilder(Context c) {
		this.context = c;
		this.congoContext = AppController.getInstance();
		this.deviceInfo = DeviceInfo.getInstance(c);
		this.pricing = new PricingManager();
		initialize();
	}
	
	private StringBuffer appendLine(StringBuffer sb, String string) {
		// Puts a newline only between entries, so the buffer never starts with one. Appending
		// "\n\n" to "A" gives "A\n\n\n", which shows as blank lines.
		return ((sb.length() > 0) ? sb.append('\n').append(string) : sb.append(string));
	}

	/**
	 * Adds up every line item's savings and multiplies a positive sum by the summary's price-info
	 * rate. A missing item list or a sum of zero or less gives 0.0.
	 */
	private double calculateSavings() {
		double savings = 0.0;
		List<LineItem> _items = congoContext.getLineItemSummary().getItems();
		if (_items != null) {
			double _savings = 0.0;
			for (LineItem item : _items ) {
				_savings = _savings + item.getSavings();
			}
			savings = _savings;
		}
		savings = (savings > 0.00) 
				? savings * congoContext.getLineItemSummary().getPriceInfo().getRate()
				: 0.0;
		return savings;
	}

	/**
	 * Builds a demo receipt
	 * 
	 * @return Demonstration receipt for the given transaction
	 */
	protected String buildReceipt(int transactionId) {
		StringBuffer sb = new StringBuffer();
		List<String> carWashCodes = new ArrayList<String>(); 
		try {
			NumberFormat nf = NumberFormat.getCurrencyInstance();
			Map<String, String> trans = congoContext.getFuelingInfo();
			String pumpText = (congoContext.isPumpSelected()) 
					? String.valueOf(deviceInfo.getPumpLabel(congoContext.getPumpNumber()))
					: congoContext.getPumpText();
			// Fuel values arrive as scaled integers in text: "4523" cents gives 45.23, and "12345"
			// thousandths gives 12.345 gallons. A missing key throws, so the outer catch returns
			// only the lines built before it.
			Double fuelCost = Double.valueOf(trans.get("TotalFuelInCents"))/100;
			Double gallons = Double.valueOf(trans.get("TotalFuelVolume3Dec"))/1000;
			double unitPrice = Double.valueOf(deviceInfo.getFuelData().getPrice());
			congoContext.getLineItemSummary().getTaxInfo();
			String unit = "Unleaded";
			
			// Starts at the fuel cost; each store item's price in dollars is added below.
			Double total = fuelCost;

			Map<String, String> info = congoContext.getStoreInfo();
			appendLine(sb, congoContext.getCompanyCode());
			appendLine(sb, info.get("StoreName"));
			appendLine(sb, info.get("AddressLine1"));
			if ( info.containsKey("AddressLine2") && ! StringUtils.isEmpty((CharSequence) info.get("AddressLine2")) )
				appendLine(sb, info.get("AddressLine2"));
			appendLine(sb, info.get("City") + ", " + info.get("State") + " " + info.get("Postal"));
			appendLine(sb, "\n\n");

			String label = "PUMP NO.";
			// The pump text is zero-padded to two digits, then right-aligned to 20 characters in
			// total: "3" becomes "03", after 12 characters taken by label and padding.
			appendLine(sb, label + StringUtils.leftPad(StringUtils.leftPad(pumpText, 2, '0'), 20 - label.length(), ' '));
			label = "PRODUCT";
			appendLine(sb, label + StringUtils.leftPad(unit, 20 - label.length(), ' '));
			label = "GALLONS";
			appendLine(sb, label + StringUtils.leftPad(String.valueOf(gallons), 20 - label.length(), ' '));
			// Matches the rebates in createSale: 0.10 always, plus 0.30 with loyalty. A 3.459
			// price with loyalty prints "$3.059"; the # pattern drops trailing zeros.
			double discount = 0.10;
			
			if ( isLoyaltyApplied( transactionId ) ) {
				double loyaltyDiscount = 0.3;
				discount += loyaltyDiscount;
			}
			
			label = "PRICE/GAL";
			double discountedUnitPrice = unitPrice - discount;
			String unitPriceText = new DecimalFormat("$#.###").format(discountedUnitPrice);
			appendLine(sb, label + StringUtils.leftPad(String.valueOf(unitPriceText), 20 - label.length(), ' '));
			label = "FUEL TOTAL";
			appendLine(sb, label + StringUtils.leftPad(nf.format(fuelCost), 20 - label.length(), ' '));
			appendLine(sb, "\n\n");
			
			List<JSONObject> transactionItems = items.get(transactionId);
			
			if ( transactionItems != null ) { 
				for ( JSONObject itemInfo : transactionItems ) {
					try {
						Double price = Double.valueOf(itemInfo.getString("price"));
						String name = itemInfo.getString("name");
						// leftPad leaves the price unpadded when the name is 20 characters or
						// longer.
						String itemString = name + StringUtils.leftPad(nf.format(price / 100), 20 - name.length(), ' ');
						
						// A missing "sellCarWash" throws JSONException here, so the item's price
						// is neither added to the total nor printed.
						if ( itemInfo.getBoolean("sellCarWash") )
							carWashCodes.add( itemInfo.getString("serialNumber") );
						
						total += price/100;
						appendLine(sb, itemString);
					} catch (JSONException jse) {
						logger.info(TAG, "Error getting data from JSONObject", jse);
					}
				}
			}
			// Prints one wash-code line per car-wash item, framed by 20-asterisk rules.
			if ( carWashCodes!= null && carWashCodes.size() > 0 ) {
				appendLine(sb, "\n");
				appendLine(sb, StringUtils.repeat("*", 20));
				for ( String code : carWashCodes ) {
					label = "Wash Code:";
					appendLine(sb, label + StringUtils.leftPad(code, 20 - label.length(), ' '));
				}
				appendLine(sb, "Valid For 14 Days");
				appendLine(sb, StringUtils.repeat("*", 20));
			}
			appendLine(sb, "\n");
			label = "TOTAL AMOUNT";
			appendLine(sb, label + StringUtils.leftPad(nf.format(total), 20 - label.length(), ' '));
			appendLine(sb, "\n\n");
			// Reads the summary that createSale stored just before this call.
			appendLine(sb, String.format("You Saved $%.2f.", calculateSavings()));
			appendLine(sb, "Thanks for shopping!");
			DateFormat df = DateFormat.getInstance();
			// If the default format is not a SimpleDateFormat, the cast throws, the outer catch
			// logs it, and the receipt ends without a date.
			SimpleDateFormat sdf = (SimpleDateFormat) df;
			// Force 4 digit year display
			sdf.applyPattern(sdf.toPattern().replace("yy", "yyyy"));
			appendLine(sb, "\n");
			appendLine(sb, df.format(new Date()));
			appendLine(sb, "\n");
		} catch (Exception e) {
			logger.info(TAG, "Error", e);
		} finally {
			logger.info(TAG);
		}
		return sb.toString();
	}

	/**
	 * Replaces AppController's line-item summary and receipt text for this transaction. The fuel
	 * item gets the cost as value, the pump price as tax and savings, and the gallons as subtotal,
	 * following createItem's parameter order.
	 */
	protected void createSale(int transactionId) {
		logger.warn(TAG);
		List<LineItem> items = new ArrayList<LineItem>();
		LineItemSummary summary = new LineItemSummary();
		ItemFactory factory = ItemFactory.getInstance();
		logTransaction("congoContext.getFuelingInfo()", congoContext.getFuelingInfo());
		try {
			Map<String, String> trans = congoContext.getFuelingInfo();
			double cost = pricing.parseCents(trans.get("TotalFuelInCents"));
			double gallons = pricing.parseVolume(trans.get("TotalFuelVolume3Dec")); 
			double discountedPrice = pricing.roundTo(deviceInfo.getFuelData().getPrice(),3); 
			LineItem fuel = factory.createItem(1, "Unleaded", cost, discountedPrice, gallons, 0, ItemType.Fuel, "FUEL", discountedPrice, 1, true);
			items.add(fuel);
			double unitPrice = 0.10;
			LineItem rebate = factory.createItem(2, "Payment Discount", unitPrice, unitPrice, gallons, 0, ItemType.Discount, "Discount", unitPrice, 1, true);
			items.add(rebate);
			
			// Adds the 0.30 loyalty rebate only when setTransactionFlag marked this transaction as
			// true.
			if ( isLoyaltyApplied( transactionId ) ) {
				unitPrice = 0.30;
				rebate = factory.createItem(3, "Loyalty Discount", unitPrice, unitPrice, gallons, 0, ItemType.Discount, "Discount", unitPrice, 1, true);
				items.add(rebate);
			}
			summary.setItems(items);
			// Must come before buildReceipt, whose savings line reads this summary.
			congoContext.setLineItemSummary(summary);
			
			// buildReceipt adds items from transactionId to the receipt
			// Must be after the setReceipt
			congoContext.setReceiptText(buildReceipt(transactionId));
		} finally {
			logger.info(TAG);
		}
	}

	/**
	 * Returns the current number, then increments it. The first call gives "00111"; values above
	 * 99999 come out longer than five digits.
	 */
	protected synchronized String nextReceiptNumber() {
		return StringUtils.leftPad(String.valueOf(receiptNumber++), 5, '0');
	}

	public int getTerminalNumber() {
		return terminalNumber;
	}

	public String getDeviceId() {
		return "dead-beaf-0000-1111";
	}

	public double getSavings() {
		return savings;
	}

	/**
	 * Returns false for any transaction id that was never flagged.
	 */
	public boolean isLoyaltyApplied(int transactionId) {
		return ( transactionFlags.containsKey(transactionId) ) 
				? transactionFlags.get(transactionId)
				: false;
	}

	/**
	 * Returns the current value, then increments it; it starts from DeviceInfo's sequence number.
	 */
	protected int nextSequence() {
		return sequence++;
	}

	/**
	 * Resets counters and clears all per-transaction state; called once from the constructor.
	 */
	private void initialize() {
		savings = 0;
		receiptNumber = 111;
		sequence = DeviceInfo.getInstance(context).getSequenceNumber();
		items = new HashMap<Integer, List<JSONObject>>();
		transactionFlags = new HashMap<Integer, Boolean>();
	}
	/**
	 * Writes every entry as "map[key] = value, ", keeping the trailing separator, or logs a note
	 * when the map is null.
	 */
	private void logTransaction(String message, Map<String, String> map) {
		logger.warn(TAG);

		StringBuffer sb = new StringBuffer();
		if ( map != null ) {
			for ( String key : map.keySet() )
				sb.append("map[" + key + "] = " + map.get(key)).append(", ");
			logger.warn(TAG, message + ": " + sb.toString());
		} else {
			logger.info(TAG, message + ": Transaction map is null!");
		}
		logger.info(TAG);
	}

	/**
	 * Checks every item, so if several match, the last one wins. Items without "mobileLineNumber"
	 * are skipped. An unknown transaction id does nothing.
	 */
	protected void removeItem(int transactionId, int mobileLineNumber) {
		List<JSONObject> transactionItems = items.get(transactionId);
		
		JSONObject item = null;
		
		if ( transactionItems != null ) { 
			for ( JSONObject itemInfo : transactionItems ) {
				try {
					int ml = itemInfo.getInt("mobileLineNumber");
					item = (ml == mobileLineNumber) ? itemInfo : item;
					if ( ml != mobileLineNumber )
						logger.warn(TAG, ml+ " does not match " + mobileLineNumber);
				} catch (JSONException jse) {
					logger.info(TAG, "Error getting mobileLineNumber tag from item", jse);
				}
			}
			if ( item != null )
				transactionItems.remove(item);
			else
				logger.info(TAG, "Did not find item: " + mobileLineNumber + " in transaction: " + transactionId);
		}
	}

	/**
	 * Creates and registers the list on the first add for a transaction, so later adds append to
	 * it.
	 */
	protected void addItem(int transactionId, JSONObject item) {
		List<JSONObject> transactionItem = items.get(transactionId);
		
		if ( transactionItem == null ) {
			transactionItem = new ArrayList<JSONObject>();
			items.put(transactionId, transactionItem);
		}
		transactionItem.add(item);
	}
	
	public void setTerminalNumber( int terminalNumber ) {
		this.terminalNumber = terminalNumber;
	}
	public void setSavings(double _savings) {
		this.savings = _savings;
	}
	public void setTransactionFlag(int transactionId, String enabled) {
		// Only "true" in any letter case sets the flag. null or any other text stores false, and
		// each call overwrites the earlier value.
		transactionFlags.put(transactionId, StringUtils.equalsIgnoreCase(enabled, "true"));
		logger.warn(TAG, String.format("transaction %d = %b", transactionId, transactionFlags.get(transactionId)));
	}
}
