/*
 * Renders JSON transaction entries as list rows of item text and price text. getView reuses a
 * recycled row if given and otherwise inflates one. It then shows the removing placeholders when
 * the entry's "beingRemoved" flag is true, or shows its name and, when "isPrice" is true, its
 * price formatted from cents. JSON read failures are logged, and the row is left as far as it got.
 */
package com.norsarel.conveniencego.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.session.DiagnosticLogger;

import java.text.NumberFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionAdapter extends BaseAdapter{
    private DiagnosticLogger logger = DiagnosticLogger.getInstance();
    private final String tag = TransactionAdapter.class.getSimpleName();
    private Context context;
    private List<JSONObject> items;  

    public TransactionAdapter(Context context, List<JSONObject> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View view;
        RelativeLayout transItem;
        JSONObject transItemObj = items.get(position);
        if (convertView == null) {
            transItem = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.transaction_item, parent, false);
        } else {
            transItem = (RelativeLayout) convertView;
        }

        TextView itemTextView = (TextView) transItem.findViewById(R.id.itemText);
        TextView priceTextView = (TextView) transItem.findViewById(R.id.priceText);


        try {
            // A missing "beingRemoved" key counts as false, so ordinary entries need not carry it.
            if(transItemObj.has("beingRemoved") && transItemObj.getBoolean("beingRemoved") == true){
                itemTextView.setText(context.getResources().getString(R.string.congo_removing_item_label));
                priceTextView.setText(context.getResources().getString(R.string.congo_removing_small_item_label));
            } else{
                itemTextView.setText(transItemObj.getString("name"));
                // "price" is an integer count of cents and is read even when "isPrice" is false; a
                // missing "price" or "isPrice" key jumps to the catch and leaves a reused row's
                // old price text.
                int priceint = transItemObj.getInt("price");
                // Stays empty when "isPrice" is false, which clears any price a reused row showed.
                String price = "";

                if(transItemObj.getBoolean("isPrice")){
                    // Uses the default locale's grouping and decimal marks with at least two
                    // fraction digits. Example: 123456 cents becomes 1234.56, shown as "$1,234.56"
                    // in an English locale; 500 becomes "$5.00".
                    NumberFormat formatter = NumberFormat.getInstance();
                    formatter.setMinimumFractionDigits(2);
                    price = "$" + formatter.format((double) priceint/100);
                }
                priceTextView.setText(price);
            }

        }
        catch (JSONException je){
            logger.info(tag, "Error", je);
        }
        view = transItem;

        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
