/*
 * Shows the customer's email from ProfileManager, with an auto-email switch that is enabled only
 * when an email is present and saves its new state on each change. Tapping the email or its
 * description opens a dialog. A valid entry is saved through ProfileManager, shown on screen, and
 * enables the switch and description; an invalid entry shows a message and keeps the dialog open.
 * With no stored email, the description is hidden and EmailValidator.promptForEmail is called.
 * Setup runs only after AppController is initialized, and errors are logged rather than thrown.
 */
package com.norsarel.conveniencego.profile.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.model.profile.CustomerProfile;
import com.norsarel.conveniencego.util.EmailValidator;
import com.norsarel.conveniencego.profile.cards.ProfileManager;

public class PersonalInfoFragment
    extends
        Fragment
{
    private static final String TAG = PersonalInfoFragment.class.getSimpleName();

    /**
     * Kept as a field so the email dialog can enable it once an email is saved; it is null until
     * setupViews runs.
     */
    CompoundButton autoEmailCheckBox;

    public PersonalInfoFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View cview = null;

        cview = inflater.inflate(R.layout.personal_fragment_layout, container, false);

        return cview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Without initialization no views are bound, so the switch and the click handlers are
        // never set.
        if (AppController.getInstance().isInitialized()) {
            setupViews();
        }
    }

    public void setupViews()
    {
        try {
            final CustomerProfile profile = ProfileManager.getInstance(getActivity()).getProfile();

            final TextView emailTextView = (TextView) getActivity().findViewById(R.id.congo_profile_email_textview);
            final TextView emailDescriptionTextView = (TextView) getActivity().findViewById(R.id.congo_profile_email_description_textview);
            autoEmailCheckBox = (CompoundButton) getActivity().findViewById(R.id.congo_profile_check_autoEmail);
            // A null email and an empty email both count as no email.
            if ((profile.getEmail() != null) && !profile.getEmail().equals("")) {
                emailTextView.setText(profile.getEmail());
            }
            else {
                getActivity().findViewById(R.id.congo_profile_email_description_textview).setVisibility(View.GONE);
                EmailValidator.promptForEmail((Context) getActivity());
            }

            // handle auto email checkbox
            if ((profile.getEmail() != null) && !profile.getEmail().equals("")) {
                // The stored value is applied before the listener below is attached, so loading it
                // does not write it back.
                autoEmailCheckBox.setChecked(profile.isAutoEmail());
            }
            else {
                // With no email, the switch is disabled and keeps its layout's default state.
                autoEmailCheckBox.setEnabled(false);
            }

            // store auto email preference on change
            autoEmailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    Log.i(TAG, "Change auto email to " + isChecked);
                    try {
                        ProfileManager.getInstance(getActivity()).setAutoEmail(isChecked);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "error", e);
                    }
                }
            });

            emailTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The email is read from the profile object when the view is clicked.
                    showEmailDialog(profile.getEmail());
                }
            });
            emailDescriptionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    showEmailDialog(profile.getEmail());
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "error", e);
        }
    }

    private void showEmailDialog(String emailaddress)
    {
        final AlertDialog.Builder emailDialog = new AlertDialog.Builder(getActivity());
        // Inflated with a null parent because the dialog provides its own container.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.email_dialog, null);

        emailDialog.setView(dialogView);

        final EditText emailEntry = (EditText) dialogView.findViewById(R.id.emailEntry);
        if (emailaddress != null) {
            emailEntry.setText(emailaddress);
        }

        // Created before the button listeners are attached so they can dismiss this dialog
        // instance.
        final AlertDialog dialog = emailDialog.create();

        Button btn = (Button) dialogView.findViewById(R.id.okButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                // Read from the dialog view on each press, so the text present at that moment is
                // validated.
                String em = ((EditText) dialogView.findViewById(R.id.emailEntry)).getText().toString();
                if (!EmailValidator.isValidEmail(em)) {
                    ((TextView) dialogView.findViewById(R.id.message)).setText(getString(R.string.congo_please_use_valid_email));
                }
                else {
                    try {
                        // If saving throws, the error is logged and the dialog stays open with the
                        // screen unchanged.
                        ProfileManager.getInstance(getActivity()).setEmail(em);
                        ((TextView) getActivity().findViewById(R.id.congo_profile_email_textview)).setText(em);
                        autoEmailCheckBox.setEnabled(true);
                        getActivity().findViewById(R.id.congo_profile_email_description_textview).setVisibility(View.VISIBLE);
                        dialog.dismiss();
                    }
                    catch (Exception e) {
                        Log.e(TAG, "error", e);
                    }
                }
            }
        });
        Button btnCancel = (Button) dialogView.findViewById(R.id.dismissButton);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
        emailEntry.requestFocus();
        // The keyboard is requested both through the window's soft input mode and through the
        // input manager after show, so it opens with focus on the entry field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(emailEntry, InputMethodManager.SHOW_IMPLICIT);
    }
}
