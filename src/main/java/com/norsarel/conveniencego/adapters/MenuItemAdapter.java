/*
 * Binds a list of JSON menu entries to list rows, choosing for each entry between a text-and-image
 * row and a row filled by a single scaled image. getItemViewType reads the entry's optional
 * "layout" string and maps it to a LayoutType code. getView branches on that code and reuses a
 * recycled row only if its tag holds the same LayoutType; otherwise it inflates the matching
 * layout, then fills it from the entry's fields. JSON read failures are logged through the shared
 * DiagnosticLogger, and the row is returned partly filled.
 */
package com.norsarel.conveniencego.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.session.DiagnosticLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

 public class MenuItemAdapter extends BaseAdapter{
	 
	    public enum LayoutType {

	        /**
	         * These numeric codes are what getItemViewType returns and what getView compares
	         * against, so getCode is the only link between the two methods.
	         */
	        FullCellImageLayout(1), DescriptionAndImageLayout(2);
	        private int code; 

	        LayoutType(int code){
	            this.code = code;
	        }

	        public int getCode() {
	            return code;
	        }
	    }

	    private DiagnosticLogger logger = DiagnosticLogger.getInstance();
	    private final String tag = MenuItemAdapter.class.getSimpleName();
		private Context context; 

		/**
		 * Held by reference; getCount, getItem, getItemViewType and getView all index into it, so
		 * positions are list indexes.
		 */
		private List<JSONObject> items;  

		public MenuItemAdapter(Context context, List<JSONObject> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){

			final View view;

			int type = getItemViewType(position);

			if(type == LayoutType.DescriptionAndImageLayout.getCode()){

				//setup OVERALL ContainerLayout
				LinearLayout layout = null;
				JSONObject jsonObject = items.get(position);
				// The tag set below records which layout a row was built for, so a row built by
				// the other branch is never cast and refilled here.
				if(convertView != null &&
						convertView.getTag() == LayoutType.DescriptionAndImageLayout){
					layout = (LinearLayout)convertView;
				}
				else{
					LayoutInflater li = LayoutInflater.from(context);
					layout = (LinearLayout)li.inflate(R.layout.menu_item, parent, false);
				}
				
				// The tag is set on every call, whether the row was reused or freshly inflated, so
				// the reuse check holds on later calls.
				layout.setTag(LayoutType.DescriptionAndImageLayout);
				
				//headline TextView
				TextView headline = (TextView)layout.findViewById(R.id.headline);
				TextView message = (TextView)layout.findViewById(R.id.message);
				TextView price = (TextView)layout.findViewById(R.id.price);
				ImageView imageView = (ImageView)layout.findViewById(R.id.image);
				// Fields are set in order; if a key is missing, getString throws, and the later
				// fields keep whatever a reused row showed before.
				try{
					headline.setText(jsonObject.getString("headline"));
					message.setText(jsonObject.getString("body"));
					price.setText(jsonObject.getString("price"));
					Drawable image = Drawable.createFromPath(jsonObject.getString("imgpath"));
					imageView.setImageDrawable(image);
				}
				catch(JSONException ex){
					logger.info(tag,"Error",ex);
				}
				view = layout;
				
			}
			else if (type == LayoutType.FullCellImageLayout.getCode()){
				LinearLayout layout = null;
				JSONObject jsonObject = items.get(position);
				
				// only reuse a recycled cell that was built for this layout type
				if(convertView != null &&
						convertView.getTag() == LayoutType.FullCellImageLayout) {
					layout = (LinearLayout)convertView;
				}
				else{
					LayoutInflater li = LayoutInflater.from(context);
					layout = (LinearLayout)li.inflate(R.layout.menu_item_full_image, null);

				}
				
				layout.setTag(LayoutType.FullCellImageLayout);
				
				ImageView imageView = (ImageView)layout.findViewById(R.id.congo_item_image);
				
				try{

					// Decodes the file at "imgpath" into a bitmap and wraps it in a drawable, so
					// its intrinsic size is available for the scaling below.
					imageView.setImageDrawable(new BitmapDrawable(
							context.getResources(),
							BitmapFactory.decodeFile(jsonObject.getString("imgpath"),null)));

					Drawable myDrawable = imageView.getDrawable();

					// The target width is 93% of the screen width, and the height keeps the
					// image's aspect ratio. Example: a 1080 px screen gives 1080 - 75.6 = 1004.4,
					// truncated to 1004; a 500x250 image then gets 250*1004/500 = 502 px height by
					// integer division.
					float screenPxWidth =  context.getResources().getDisplayMetrics().widthPixels;
					double targetImageWidthPx = screenPxWidth - (screenPxWidth * 0.07);

					//Scale the image 
					int scaledWidth = (int)targetImageWidthPx;
					int scaledHeight = ((myDrawable.getIntrinsicHeight() * scaledWidth) / myDrawable.getIntrinsicWidth());
					LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(scaledWidth, scaledHeight);
					imageView.setLayoutParams(par);               

				}
				catch(JSONException ex){
					logger.info(tag,"Error",ex);
				}
				
				view = layout;
				
			}
			else{
				view = null;
			}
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
			// Ids are the positions themselves, so they shift whenever the list changes order.
			return position;
		}

		@Override
		public int getItemViewType(int position){
            JSONObject jObject = items.get(position);
            String layoutType = LayoutType.DescriptionAndImageLayout.name();
            // Falls through to DescriptionAndImageLayout for an entry without "layout", with an
            // unreadable value, or with a value matching neither constant name; matching is exact
            // and case-sensitive.
            if(jObject.has("layout")){
                try {
                    layoutType = jObject.getString("layout");
                } catch (JSONException e) {
                    // keep the default layout
                }
                if(layoutType.equals(LayoutType.FullCellImageLayout.name())){
                    return LayoutType.FullCellImageLayout.getCode();
                } else if  (layoutType.equals(LayoutType.DescriptionAndImageLayout.name())) {
                    return LayoutType.DescriptionAndImageLayout.getCode();
                }
            }
            return LayoutType.DescriptionAndImageLayout.getCode();
		}  
	}
