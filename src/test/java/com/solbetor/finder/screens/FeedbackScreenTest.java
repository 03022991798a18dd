/*
 * Tests the feedback form through CheckInScreenTest's helpers. openFeedback starts the home, sets
 * the mock location, triggers action 2 and waits for the department and station spinner to become
 * enabled. One test fills the form, submits it and checks both the request sent to the feedback
 * service and the contact kept in Preferences. The other submits again and again, fixing one field
 * at a time, and checks each refusal message and that nothing was sent.
 */
package com.solbetor.finder.screens;

import static com.solbetor.finder.screens.CheckInScreenTest.chooseItem;
import static com.solbetor.finder.screens.CheckInScreenTest.lastSent;
import static com.solbetor.finder.screens.CheckInScreenTest.sent;
import static com.solbetor.finder.screens.CheckInScreenTest.settle;
import static com.solbetor.finder.screens.CheckInScreenTest.submit;
import static com.solbetor.finder.screens.CheckInScreenTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import StyledViewObjects.StyledEditTextView;
import StyledViewObjects.StyledSpinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.solbetor.finder.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Feedback from the app's start: the home opens the form, departments come from the init config
 * and stations from the finder stand-in, and the form checks its fields before sending.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackScreenTest {

    /**
     * Matched against the Service field of the recorded requests.
     */
    private static final String FEEDBACK = "/SDServices/MobileAppSubmitCustomerFeedback.ashx";

    @After
    public void forgetLocation() {
        // A new CheckInScreenTest instance is enough, since its cleanup uses no instance state.
        new CheckInScreenTest().forgetLocation();
    }

    @Test
    public void feedbackToADepartmentReachesTheServerAndKeepsTheContact() throws Exception {
        FeedbackScreen screen = openFeedback();
        views(screen, StyledSpinner.class).get(0).performClick();
        // Position 1 comes right after the default text, so it is the first department; the
        // request below confirms DepartmentId 1 and StationId 0.
        chooseItem(1);
        // In layout order the three styled fields are name, phone and email.
        List<StyledEditTextView> fields = views(screen, StyledEditTextView.class);
        fields.get(0).setText("Ann Lee");
        fields.get(1).setText("5550100");
        fields.get(2).setText("ann@example.com");
        screen.commentInput.setText("Friendly staff");
        // The first checkbox asks for a reply and is sent as ReplyRequested.
        views(screen, CheckBox.class).get(0).setChecked(true);

        submit(screen);
        CheckInScreenTest.waitUntilFinishing(screen);
        settle(100);

        assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());

        JsonObject sent = lastSent(FEEDBACK);
        assertEquals(1, sent.get("DepartmentId").getAsInt());
        assertEquals(0, sent.get("StationId").getAsInt());
        // The single name field is split at the space into first and last name.
        assertEquals("Ann", sent.get("FirstName").getAsString());
        assertEquals("Lee", sent.get("LastName").getAsString());
        assertEquals("5550100", sent.get("PhoneNumber").getAsString());
        assertEquals("ann@example.com", sent.get("Email").getAsString());
        assertEquals("Friendly staff", sent.get("Comment").getAsString());
        assertTrue(sent.get("ReplyRequested").getAsBoolean());
        // The same contact details are kept in Preferences once the form has been sent.
        Preferences prefs = new Preferences(screen);
        assertEquals("Ann Lee", prefs.getUserName());
        assertEquals("5550100", prefs.getUserPhone());
        assertEquals("ann@example.com", prefs.getUserEmail());
    }

    @Test
    public void formRefusesMissingAndInvalidFields() throws Exception {
        FeedbackScreen screen = openFeedback();
        List<StyledEditTextView> fields = views(screen, StyledEditTextView.class);
        // Counting first lets the test show that no refused submit reached the server.
        int before = sent(FEEDBACK).size();

        // Each refusal below fixes only the field it names, which shows the checks run in this
        // order: destination, comment, email, phone, then a contact for the reply.
        assertRefused(screen, "Please choose a department or station.");
        // The nearest station, after the default text and the two departments
        views(screen, StyledSpinner.class).get(0).performClick();
        chooseItem(3);
        assertRefused(screen, "Please enter a comment.");
        screen.commentInput.setText("Pump 4 is out of order");
        // An incomplete address fails the email format check.
        fields.get(2).setText("ann@");
        assertRefused(screen, "Please enter a valid email address.");
        // Clearing the email is accepted while no reply is requested, so an empty email passes the
        // format check.
        fields.get(2).setText("");
        fields.get(1).setText("call me");
        assertRefused(screen, "Please enter a valid phone number.");
        fields.get(1).setText("");
        views(screen, CheckBox.class).get(0).setChecked(true);
        // With a reply requested and both phone and email empty, the reply-contact check refuses.
        assertRefused(screen, "Please give a phone number or an email address for the reply.");

        assertEquals(before, sent(FEEDBACK).size());
        assertFalse(screen.isFinishing());
    }

    private static void assertRefused(FeedbackScreen screen, String message) throws InterruptedException {
        submit(screen);
        // 300 ms lets the validation dialog show; dismissing it afterwards keeps the next call's
        // latest-dialog read on its own message.
        settle(300);
        assertEquals(message, ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * From the home, near station 101, opens feedback the way the home and More do (item 2) and
     * waits for the department and station picker.
     */
    private static FeedbackScreen openFeedback() throws Exception {
        StandardActivity home = StartTest.startHome();
        CheckInScreenTest.locateAt(home.getApplication(), 39.7990, -89.6440);
        // Item 2 starts the feedback form; waitForNextActivity returns its intent, which is built
        // into a live activity below.
        home.actionHandler.handleAction(2, null);
        Intent next = StartTest.waitForNextActivity(home, 5000);
        assertEquals(FeedbackScreen.class.getName(), next.getComponent().getClassName());
        FeedbackScreen screen = Robolectric.buildActivity(FeedbackScreen.class, next).setup().get();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s for the picker to become enabled, then returns whether or not it
        // did.
        while (!views(screen, StyledSpinner.class).get(0).isEnabled() && System.currentTimeMillis() < end) {
            settle(100);
        }
        return screen;
    }
}
