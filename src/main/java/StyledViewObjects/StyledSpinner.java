/*
 * Builds a clickable field from a styled linear layout that holds one styled text view. A click
 * opens a MaterialDialog list of the items, and the outcome goes to the hosting Context through
 * SpinnerListener. setViewEnabled keeps the layout and its text view enabled together. The shown
 * text and selectedIndex change only through the constructor, setItems and setSelectedIndex; a
 * choice made in the dialog is passed on, not stored here.
 */
package StyledViewObjects;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * A styled field that shows one item and opens a list dialog of all items when clicked. The
 * context is told of a choice or a cancelled dialog when it is a SpinnerListener.
 */
public class StyledSpinner extends StyledLinearLayout implements View.OnClickListener {

    public interface SpinnerListener {

        void onSpinnerItemSelected(int position, String value);

        /**
         * The dialog was closed without a choice; position is the current selection.
         */
        void onSpinnerCleared(int position);
    }

    private final TextView itemTextView;

    private List<String> items;

    /**
     * Read only when the dialog is cancelled, where it is reported back as the current position.
     */
    private int selectedIndex;

    private String dialogTitle;

    /**
     * The field shows the item at selectedIndex, or the first item when the index is out of
     * range.
     */
    public StyledSpinner(final Context context, final String styleId, final List<String> items, final int selectedIndex) {
        super(styleId, -1, context);
        // The list is copied, so later changes to the caller's list do not change what the dialog
        // offers.
        this.items = new ArrayList<String>(items);
        this.selectedIndex = selectedIndex;

        // The relative id resolves against this spinner's style id: a spinner with id
        // "Form.Country" styles its text as "Form.Country.Item".
        itemTextView = new StyledTextView(".Item", -1, context);
        itemTextView.setGravity(Gravity.CENTER_VERTICAL);
        addView(itemTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // With no items neither branch runs, so the text stays empty.
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            itemTextView.setText(items.get(selectedIndex));
        } else if (!items.isEmpty()) {
            itemTextView.setText(items.get(0));
        }
        setOnClickListener(this);
    }

    /**
     * Replaces the items and enables the field when there is at least one. With showFirstItem
     * present and true, the field shows the first item; otherwise its text is kept.
     */
    public void setItems(final List<String> items, final Optional<Boolean> showFirstItem) {
        this.items = new ArrayList<String>(items);
        setViewEnabled(!items.isEmpty());
        // An absent Optional counts as false, so setItems(list, Optional.absent()) leaves the
        // shown text as it was.
        if (showFirstItem.or(false) && !items.isEmpty()) {
            itemTextView.setText(items.get(0));
        }
    }

    public void setDialogTitle(final Optional<String> dialogTitle) {
        this.dialogTitle = dialogTitle.orNull();
    }

    public void setSelectedIndex(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setViewEnabled(final boolean enabled) {
        setEnabled(enabled);
        itemTextView.setEnabled(enabled);
    }

    public TextView getDefaultSpinnerItemTextView() {
        return itemTextView;
    }

    @Override
    public void onClick(final View view) {
        // The constructor never disables the field, so a spinner built with no items is still
        // enabled; this check stops it from opening an empty dialog.
        if (!isEnabled() || items.isEmpty()) {
            return;
        }
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(final MaterialDialog dialog, final View itemView, final int position, final CharSequence text) {
                        // The listener is looked up on every callback, so when the Context is not
                        // a SpinnerListener the dialog just closes with nothing reported.
                        if (getContext() instanceof SpinnerListener) {
                            ((SpinnerListener) getContext()).onSpinnerItemSelected(position, text.toString());
                        }
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (getContext() instanceof SpinnerListener) {
                            ((SpinnerListener) getContext()).onSpinnerCleared(selectedIndex);
                        }
                    }
                });
        // Without a title, the dialog shows only the list.
        if (dialogTitle != null) {
            builder.title(dialogTitle);
        }
        builder.show();
    }
}
