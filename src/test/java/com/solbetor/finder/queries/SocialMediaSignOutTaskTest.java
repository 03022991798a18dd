/*
 * Signs out of every social network, then asks for the social status and expects no network still
 * signed in. Both queries report to UpdateModeTaskTest.Answer, which starts a query and waits for
 * its answer. lastSent confirms that the sign-out request reached the server's sign-out path. The
 * status query runs after the sign-out so that it reads the server's state after the change.
 */
package com.solbetor.finder.queries;

import static com.solbetor.finder.screens.CheckInScreenTest.lastSent;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solbetor.finder.entities.queries.requests.SocialMediaSignoutRequest;
import com.solbetor.finder.entities.queries.responses.payloads.SocialMediaUpdateStatusPayload;
import com.solbetor.finder.entities.unsorted.SocialMedia;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.socialmedia.SocialMediaStatusQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Signing out of the social networks: the finder stand-in forgets the device's sign-ins, as the
 * status query then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialMediaSignOutTaskTest {

    @Test
    public void signOutLeavesNoNetworkSignedIn() throws Exception {
        StandardActivity home = StartTest.startHome();

        UpdateModeTaskTest.Answer signedOut = UpdateModeTaskTest.Answer.of(new SocialMediaSignOutTask(home, new UpdateModeTaskTest.Answer(), new SocialMediaSignoutRequest()));
        assertTrue(signedOut.succeeded);
        // Fails unless the server recorded a request under this path.
        lastSent("/SocialMedia/SignOut");

        UpdateModeTaskTest.Answer status = UpdateModeTaskTest.Answer.of(new SocialMediaStatusQuery(home, new UpdateModeTaskTest.Answer()));
        assertTrue(status.succeeded);
        // An empty list of networks would pass this loop without checking anything.
        for (SocialMedia network : ((SocialMediaUpdateStatusPayload) status.response.getPayload()).getSocialMedias()) {
            assertFalse(network.getName(), network.isLoggedIn());
        }
    }
}
