/*
 * Sends one support request and checks that it succeeds under SubmitSupportTask.requestCode and
 * that the server recorded exactly one more request on the support path.
 */
package com.solbetor.finder.queries;

import static com.solbetor.finder.screens.CheckInScreenTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solbetor.finder.entities.queries.requests.SupportRequest;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.StandardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The support request goes to the support URL setting, which runs point at the finder stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitSupportTaskTest {

    @Test
    public void supportRequestReachesTheSupportService() throws Exception {
        StandardActivity home = StartTest.startHome();
        // Counted before the call because earlier requests may already be recorded; the test then
        // expects exactly one more.
        int before = sent("/SubmitSupportRequest").size();

        UpdateModeTaskTest.Answer answer = UpdateModeTaskTest.Answer.of(new SubmitSupportTask(home, new UpdateModeTaskTest.Answer(), new SupportRequest()));

        assertTrue(answer.succeeded);
        assertEquals(SubmitSupportTask.requestCode, answer.operation);
        assertEquals(before + 1, sent("/SubmitSupportRequest").size());
    }
}
