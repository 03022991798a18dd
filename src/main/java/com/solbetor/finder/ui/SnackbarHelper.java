/*
 * Builds a long-duration Snackbar once, in the constructor, from the values gathered in
 * SnackbarBuilder, and shows it on demand. The builder holds a view, two label keys, a style id, a
 * fallback message and a click listener. build() passes the builder itself to the constructor,
 * which reads those fields and looks up both keys through ViewFactory.findLabel. Each setter
 * returns the builder, so calls can chain before build(). Changing a builder after build() does
 * not affect a helper already built.
 */
package com.solbetor.finder.ui;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.MickeyMart.finder.R;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.styledviewdata.StyledLabel;
import com.solbetor.finder.util.ViewFactory;

/**
 * Wraps a long-duration Snackbar whose message and action texts come from styled labels. It is
 * created through SnackbarBuilder.
 */
public class SnackbarHelper
{

    /**
     * Set once in the constructor and never replaced, so repeated show() calls reuse the same
     * Snackbar.
     */
    private Snackbar snackbar;

    public SnackbarHelper(SnackbarBuilder builder)
    {
        snackbar = createSnackbar(builder.view,
                builder.messageKey,
                builder.actionKey,
                builder.styleId,
                builder.fallbackMessage,
                builder.actionListener);
    }

    public void show()
    {
        // snackbar is null when the builder's view was null, so show() then does nothing.
        if (snackbar != null)
        {
            snackbar.show();
        }
    }

    private Snackbar createSnackbar(View view,
                                    String messageKey,
                                    String actionKey,
                                    int styleId,
                                    String fallbackMessage,
                                    View.OnClickListener listener)
    {
        if (view == null)
        {
            return null;
        }

        StyledLabel messageLabel = (StyledLabel) ViewFactory.findLabel(styleId, messageKey);
        StyledLabel actionLabel = (StyledLabel) ViewFactory.findLabel(styleId, actionKey);

        // Both labels must resolve. Otherwise only the fallback message is shown, with no action
        // button.
        if (messageLabel == null || actionLabel == null)
        {
            return Snackbar.make(view, fallbackMessage, Snackbar.LENGTH_LONG);
        }

        // The action text colour comes from colorAccent in the application's resources, not from
        // the view's context.
        return Snackbar.make(view, messageLabel.getText(), Snackbar.LENGTH_LONG)
                .setAction(actionLabel.getText(), listener)
                .setActionTextColor(GBApplication.getInstance().getResources().getColor(R.color.colorAccent));
    }

    public static class SnackbarBuilder
    {
        private int styleId;
        private String messageKey;
        private String actionKey;
        private String fallbackMessage;
        private View.OnClickListener actionListener;
        private View view;

        /**
         * Defaults are the unstyled keys, style id -1 and a no-op action listener. fallbackMessage
         * stays null unless it is set.
         */
        public SnackbarBuilder(View view)
        {
            this.view = view;

            messageKey = "UNSTYLED_MESSAGE";
            actionKey = "UNSTYLED_ACTION";
            styleId = -1;
            actionListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    //do nothing
                }
            };
        }

        public SnackbarBuilder setMessageKey(String messageKey)
        {
            this.messageKey = messageKey;
            return this;
        }

        public SnackbarBuilder setActionKey(String actionKey)
        {
            this.actionKey = actionKey;
            return this;
        }

        public SnackbarBuilder setStyleId(int styleId)
        {
            this.styleId = styleId;
            return this;
        }

        public SnackbarBuilder setFallbackMessage(String fallbackMessage)
        {
            this.fallbackMessage = fallbackMessage;
            return this;
        }

        public SnackbarBuilder setActionListener(View.OnClickListener listener)
        {
            // A null listener replaces the no-op default and is passed to setAction unchanged.
            this.actionListener = listener;
            return this;
        }

        public SnackbarHelper build()
        {
            // The constructor reads the builder's private fields directly, which the nested class
            // allows.
            return new SnackbarHelper(this);
        }
    }
}
