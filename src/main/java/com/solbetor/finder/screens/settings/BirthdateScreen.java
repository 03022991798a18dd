/*
 * Lets the user pick a date of birth no later than today, starting from the stored value when
 * there is one, and writes it to appPreferences as epoch milliseconds on confirm. isInit, read
 * from the bundle in prepareData, decides through hasNavigation whether the screen shows
 * navigation. buildContent fills scrollView and registers the screen as the button's click
 * listener, so taps reach handleViewClick. That method handles the confirm button and passes every
 * other view to the superclass.
 */
package com.solbetor.finder.screens.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.solbetor.finder.screens.StandardActivity;

import java.util.Calendar;

/**
 * Asks for the date of birth and saves it. Confirming returns RESULT_OK; back returns
 * RESULT_CANCELED, which during start-up ("is_init") leaves the app.
 */
public class BirthdateScreen extends StandardActivity {
    private DatePicker datePicker;
    private Button confirmButton;
    private boolean isInit;

    @Override
    protected void prepareData(Bundle bundle) {
        // A missing bundle or a missing key counts as false, so the screen then shows navigation.
        isInit = bundle != null && bundle.getBoolean("is_init", false);
    }

    @Override
    protected void buildContent(Bundle bundle) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        datePicker = new DatePicker(this);
        // -1 stands for nothing stored; the picker then keeps its own starting date.
        long saved = appPreferences.getDateOfBirth(-1L);
        if (saved != -1L) {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(saved);
            datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
        // Caps the picker at the current moment, so a birth date in the future cannot be chosen.
        datePicker.setMaxDate(System.currentTimeMillis());
        confirmButton = new Button(this);
        confirmButton.setText(getAppConfig().getPositiveText());
        confirmButton.setOnClickListener(this);
        layout.addView(datePicker);
        layout.addView(confirmButton);
        // Clearing first means a second buildContent call replaces the layout instead of stacking
        // another one under it.
        scrollView.removeAllViews();
        scrollView.addView(layout);
    }

    @Override
    protected boolean handleViewClick(View view) {
        if (view == confirmButton) {
            Calendar date = Calendar.getInstance();
            // clear() zeroes the time fields, so the stored value is local midnight of the chosen
            // day. For example, year 1990, month 4 (May, as Calendar months count from 0) and day
            // 17 store midnight of 17 May 1990 in the device time zone.
            date.clear();
            date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            appPreferences.setDateOfBirth(date.getTimeInMillis());
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }
        return super.handleViewClick(view);
    }

    @Override
    protected boolean hasNavigation() {
        // During start-up the screen shows no navigation, so confirm or back are the only ways
        // out.
        return !isInit;
    }

    @Override
    public String getStyleId() {
        return "BirthdateScreen";
    }

    @Override
    protected String getScreenTitle() {
        return "Birthdate";
    }
}
