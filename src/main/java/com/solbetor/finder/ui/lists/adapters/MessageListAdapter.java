/*
 * getView reuses or creates a MessageRow and binds it to the message, the shared selection map and
 * its position. Each row also receives this adapter. select and deselect update the map, keyed by
 * message id, and the ListView's checked state at the position shifted past the headers.
 * getCheckedItems reads the map's keys.
 */
package com.solbetor.finder.ui.lists.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solbetor.finder.entities.messages.Message;
import com.solbetor.finder.listeners.MessageListListener;
import com.solbetor.finder.ui.rows.MessageRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows messages as MessageRows and keeps which of them are checked, by message id. Checking a
 * row also checks its list item, so the list's selection mode follows the check boxes.
 */
public class MessageListAdapter extends ArrayAdapter<Message> {

    private final ListView listView;

    private final MessageListListener rowListener;

    /**
     * Keyed by message id rather than by position. A key counts as checked whatever Boolean it
     * holds.
     */
    private final Map<Integer, Boolean> selection = new HashMap<Integer, Boolean>();

    public MessageListAdapter(final Context context, final ArrayList<Message> messages, final ListView listView, final MessageListListener rowListener) {
        super(context, 0, messages);
        this.listView = listView;
        this.rowListener = rowListener;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // convertView is reused only when it is a MessageRow; anything else gets a new row.
        final MessageRow row = convertView instanceof MessageRow
                ? (MessageRow) convertView
                : new MessageRow(getContext(), this, rowListener);
        // The row receives the live map rather than a copy.
        row.bind(getItem(position), selection, position);
        return row;
    }

    /**
     * Checks the message at the adapter position.
     */
    public void select(final int position, final boolean value) {
        selection.put(getItem(position).getId(), value);
        // The list item is checked even when value is false.
        setItemChecked(position, true);
    }

    public void deselect(final int position) {
        selection.remove(getItem(position).getId());
        setItemChecked(position, false);
    }

    /**
     * The ids of the checked messages.
     */
    public List<Integer> getCheckedItems() {
        // Copied so callers can change the list; the order follows the HashMap and is not defined.
        return new ArrayList<Integer>(selection.keySet());
    }

    public void clearSelection() {
        selection.clear();
        // Redraws the rows; the ListView's own checked states are left as they are.
        notifyDataSetChanged();
    }

    /**
     * List positions count the header views before the adapter's rows.
     */
    private void setItemChecked(final int position, final boolean checked) {
        // With one header, adapter position 0 is list position 1.
        listView.setItemChecked(position + listView.getHeaderViewsCount(), checked);
    }
}
