/*
 * Shows PurchaseRecord objects as list rows with date, store name, up to four address lines and
 * amount. getView reuses a recycled row when one is given and otherwise inflates the row layout.
 * It then sets or hides every field, so a reused row shows nothing from its earlier record.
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
import com.norsarel.conveniencego.data.PurchaseRecord;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

 public class PastPurchaseAdapter extends BaseAdapter{
	 
		private Context context; 
		private List<PurchaseRecord> items;
		
		public PastPurchaseAdapter(Context context, List<PurchaseRecord> items) {
			this.context = context;
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){

			PurchaseRecord rec = items.get(position);

			//setup OVERALL ContainerLayout
			RelativeLayout layout = null;
			if(convertView == null){
				LayoutInflater li = LayoutInflater.from(context);
				layout = (RelativeLayout)li.inflate(R.layout.past_purchase_item, parent, false);
			}
			else{
				layout = (RelativeLayout)convertView;
			}
			
			//date TextView
			TextView date = (TextView)layout.findViewById(R.id.date);
			date.setText(rec.getDate());
			
			//location TextView
			String[] locAddress = rec.getStoreAddress();
			TextView locName = (TextView)layout.findViewById(R.id.loc_name);
			// Example: store "Main St", first line "12 Elm", demo on gives "Main St\n12 Elm (Demo
			// mode)"; a null or empty store name gives "12 Elm (Demo mode)".
			String demoMsg = rec.isDemoMode() ? " (Demo mode)" : "";
			// The demo suffix follows the first address line in both branches. The location name
			// is added on its own line only when StringUtils.isEmpty returns false for it.
			locName.setText(!StringUtils.isEmpty(rec.getStoreName()) ? rec.getStoreName() + "\n" + locAddress[0] + demoMsg : locAddress[0]  + demoMsg);
			
			//address TextView1
			TextView address1 = (TextView)layout.findViewById(R.id.address1);
			// Visibility is reset to VISIBLE first because a recycled row may have hidden this
			// line for an earlier record; a null or empty line hides it again.
			address1.setVisibility(View.VISIBLE);
			if(locAddress[1] != null && !locAddress[1].equals(""))
				address1.setText(locAddress[1]);
			else
				address1.setVisibility(View.GONE);
			
			TextView address2 = (TextView)layout.findViewById(R.id.address2);
			// Same show-or-hide rule, applied to the third address entry.
			address2.setVisibility(View.VISIBLE);
			if(locAddress[2] != null && !locAddress[2].equals(""))
				address2.setText(locAddress[2]);
			else
				address2.setVisibility(View.GONE);
			
			TextView address3 = (TextView)layout.findViewById(R.id.address3);
			// Same rule again, for the fourth address entry.
			address3.setVisibility(View.VISIBLE);
			if(locAddress[3] != null && !locAddress[3].equals(""))
				address3.setText(locAddress[3]);
			else
				address3.setVisibility(View.GONE);
			
			//amount TextView
			TextView amount = (TextView)layout.findViewById(R.id.amount);
			amount.setText(rec.getAmount());
		
			return layout;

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
			// Ids are positions, not record identifiers.
			return position;
		}
		
	}
