package com.norsarel.conveniencego.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.common.Commands;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The site's answers as the pay-at-pump screens receive them from WebServiceTask.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTaskTest {

    @Test
    public void aFailedRemovalWithoutItsLineNumberIsReportedForTheLineThatWasAsked() throws Exception {
        CompanyInfoTaskTest.register("SOLBETOR");
        Context context = RuntimeEnvironment.getApplication();
        final List<Intent> responses = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                responses.add(intent);
            }
        }, new IntentFilter("Remove Item response"), Context.RECEIVER_NOT_EXPORTED);
        // The line number is only in the request parameters; the reply below leaves it out, so the
        // task has to take it from the request.
        List<NameValuePair> params = Collections.<NameValuePair>singletonList(new BasicNameValuePair("MobileLineNumber", "2"));

        WebServiceTask task = new WebServiceTask(context, AppController.getInstance());
        task.executeRequest(Commands.AnswerType.REMOVE_ITEM.getCommand(), Commands.CommandType.COMMAND_TYPE_TO_SITE, "NA", params);
        // The reply has a failure Result and no line number attribute.
        task.onPostExecute("<RemoveItemTransaction Result=\"FailedToRemoveItemFromTransaction\"/>");
        // Running the main looper delivers the pending broadcast to the receiver above.
        shadowOf(Looper.getMainLooper()).idle();

        // The default of true makes a missing success extra fail the test, as the default of -1
        // does for the line number.
        assertFalse(responses.get(0).getBooleanExtra("success", true));
        assertEquals(2, responses.get(0).getIntExtra("mobileLineNumber", -1));
    }
}
