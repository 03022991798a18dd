/*
 * Opens the profile screen, enters an email through its dialog, and switches on auto-email. It
 * then restarts the SDK and checks that both the stored profile and a newly opened screen show
 * what was entered. The dialog stays open while an entry is refused and closes once one is
 * accepted, so whether it is showing is how the test tells refusal from acceptance.
 */
package com.norsarel.conveniencego.profile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.norsarel.conveniencego.CongoTestSupport;
import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.profile.cards.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profile: Feature.PROFILE loads the company from the mobile API stand-in, then shows the
 * personal, rewards and payments tabs; the email entered there (a bad one is refused) and the
 * auto-email choice are kept in the profile database.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void profileLoadsTheCompanyAndKeepsTheEmail() throws Exception {
        CongoTestSupport.register();
        ProfileActivity profile = CongoTestSupport.openProfile();
        // Three pager pages, one for each tab.
        assertEquals(3, ((ViewPager) profile.findViewById(R.id.pager)).getAdapter().getCount());

        profile.findViewById(R.id.congo_profile_email_textview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.emailEntry)).setText("pat@example");
        // An address without the final dotted part of its domain is refused, so the dialog is
        // still showing.
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.emailEntry)).setText("pat@example.com");
        // The full address is accepted and the dialog closes.
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
        CompoundButton autoEmail = (CompoundButton) profile.findViewById(R.id.congo_profile_check_autoEmail);
        // The auto-email switch must be enabled once an email is saved, so that it can be checked
        // here.
        assertTrue(autoEmail.isEnabled());
        autoEmail.setChecked(true);

        // After the restart, the email is read back through ProfileManager and then through a new
        // profile screen. The new screen must also show the switch still checked.
        CongoTestSupport.restart();
        assertEquals("pat@example.com", ProfileManager.getInstance(profile).getProfile().getEmail());
        ProfileActivity again = CongoTestSupport.openProfile();
        assertEquals("pat@example.com", ((TextView) again.findViewById(R.id.congo_profile_email_textview)).getText().toString());
        assertTrue(((CompoundButton) again.findViewById(R.id.congo_profile_check_autoEmail)).isChecked());
    }
}
