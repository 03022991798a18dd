/*
 * A fixed list of MoreItems, with row ids taken from the items. getView builds a new MoreRow for
 * each position, sets its label and gives it an action code: 2 with the web view description for
 * id 9, 1 with the id otherwise.
 */
package com.solbetor.finder.ui.lists.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solbetor.finder.listeners.MoreRowListener;
import com.solbetor.finder.model.items.MoreItem;
import com.solbetor.finder.ui.rows.MoreRow;
import com.solbetor.finder.util.StringUtils;

import java.util.List;

/**
 * Shows the items of the More screen as MoreRows. A web view item (id 9) opens its web view;
 * any other item hands its id to the listener.
 */
public class MoreAdapter extends BaseAdapter {

    private final List<MoreItem> items;

    private final MoreRowListener listener;

    private final Context context;

    public MoreAdapter(final List<MoreItem> items, final MoreRowListener listener, final Context context) {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MoreItem getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The item's own id, so getItemId does not depend on the row's position.
        return items.get(position).getId();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final MoreItem item = getItem(position);
        // convertView is never reused; every call builds a fresh row with its own position.
        final MoreRow row = new MoreRow(position, listener, context);
        row.setText(item.getLabel());
        if (item.getId() == 9) {
            // A web view row without a label of its own shows the page's title.
            if (StringUtils.isEmpty(item.getLabel())) {
                // Only when the label is empty or missing; any label of its own wins.
                row.setText(item.getWebViewDescription().getTitle());
            }
            // Only the web view action carries the description.
            row.setAction(2, item.getId(), item.getWebViewDescription());
        } else {
            row.setAction(1, item.getId());
        }
        return row;
    }
}
