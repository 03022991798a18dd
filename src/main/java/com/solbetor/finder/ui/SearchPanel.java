/*
 * Builds a horizontal bar in the "searchback" style. From left to right it holds a weighted text
 * field and two icon buttons of fixed size. The field handles its own search action, opening the
 * results through ActivityNavigator and notifying the MapEventListener. The buttons forward their
 * clicks to the StandardActivity, which must therefore be a View.OnClickListener. create can
 * attach the panel to a parent at full width.
 */
package com.solbetor.finder.ui;

import StyledViewObjects.StyledImageView;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.listeners.MapEventListener;
import com.solbetor.finder.screens.StandardActivity;

/**
 * A search bar: a text field, a search button and a near-me button. The buttons report their
 * clicks to the screen, which tells them apart with getSearchButton and getNearMeButton.
 */
public class SearchPanel extends HorizontalLayout {

    /**
     * The search field. Submitting opens the search results for its text.
     */
    public static class SearchTextView extends AutoCompleteTextView {

        private final StandardActivity activity;

        private final MapEventListener listener;

        public SearchTextView(final StandardActivity activity, final MapEventListener listener) {
            super(activity);
            this.activity = activity;
            this.listener = listener;
            // A single line keeps Enter from inserting a newline, so the keyboard offers the
            // search action instead.
            setSingleLine();
            setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
                    // Returning false for other actions, or for an empty text, leaves the key to
                    // the system's usual handling.
                    return actionId == EditorInfo.IME_ACTION_SEARCH && submitSearch();
                }
            });
        }

        /**
         * Opens the search results for the text and tells the listener a new search was asked
         * for. An empty text is not submitted and gives false.
         */
        public boolean submitSearch() {
            // The text is trimmed, so a text of only spaces, such as "  ", counts as empty, gives
            // false and opens nothing.
            final String text = getText().toString().trim();
            if (text.length() == 0) {
                return false;
            }
            new ActivityNavigator(activity).openSearchResults(text);
            if (listener != null) {
                // Called only after navigation has been requested; a null listener is simply
                // skipped.
                listener.onRetry();
            }
            return true;
        }

        public boolean isPopupOpen() {
            // True while the suggestion dropdown is on screen.
            return isPopupShowing();
        }

        public void clear() {
            setText("");
        }
    }

    private final SearchTextView textView;

    private final StyledImageView searchButton;

    private final StyledImageView nearMeButton;

    public SearchPanel(final int styleIndex, final StandardActivity activity, final MapEventListener listener) {
        super("searchback", styleIndex, activity);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        textView = new SearchTextView(activity, listener);
        // Width 0 with weight 1 lets the field take all the space the buttons leave.
        addView(textView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.f));

        // Buttons are added in the order they are created, so search sits to the left of near-me.
        searchButton = createButton(".Search", android.R.drawable.ic_menu_search, styleIndex, activity);
        nearMeButton = createButton(".NearMe", android.R.drawable.ic_menu_mylocation, styleIndex, activity);
    }

    /**
     * Creates a panel, added to the parent when one is given.
     */
    public static SearchPanel create(final ViewGroup parent, final int styleIndex, final StandardActivity activity, final MapEventListener listener) {
        final SearchPanel panel = new SearchPanel(styleIndex, activity, listener);
        if (parent != null) {
            // The panel spans the parent's full width at the height of its content.
            parent.addView(panel, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        return panel;
    }

    private StyledImageView createButton(final String styleId, final int icon, final int styleIndex, final StandardActivity activity) {
        final StyledImageView button = new StyledImageView(styleId, styleIndex, activity);
        button.setImageResource(icon);
        button.setOnClickListener(activity);
        // Weight 0 keeps each button at the size of its icon.
        addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.f));
        return button;
    }

    public SearchTextView getAutoCompleteTextView() {
        return textView;
    }

    public StyledImageView getSearchButton() {
        return searchButton;
    }

    public StyledImageView getNearMeButton() {
        return nearMeButton;
    }
}
