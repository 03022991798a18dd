/*
 * Sends a known mode and an unknown one through UpdateModeTask and checks the success and the
 * refusal. The known mode comes from the init response that startHome leaves in the flow manager.
 * The unknown one is parsed with the shared BaseQuery.createGson, so it is built the same way as
 * server data. Answer, which other query tests also use, is the listener: Answer.of starts a query
 * and waits for what it reports.
 */
package com.solbetor.finder.queries;

import static com.solbetor.finder.screens.CheckInScreenTest.lastSent;
import static com.solbetor.finder.screens.CheckInScreenTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.InitPayload;
import com.solbetor.finder.entities.unsorted.Mode;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.StandardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A mode of the init config is sent to the finder stand-in, which refuses a mode it does not
 * know; the task reports each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateModeTaskTest {

    @Test
    public void aKnownModeIsKeptAndAnUnknownOneRefused() throws Exception {
        StandardActivity home = StartTest.startHome();
        // Index 1 of the init's modes; its ModeId is then expected as 2 in the request body.
        Mode mode = ((InitPayload) GBApplication.getInstance().getFlowManager().initResponse.getPayload()).getModes().get(1);

        Answer kept = Answer.of(new UpdateModeTask(home, new Answer(), mode));
        assertTrue(kept.succeeded);
        assertEquals(34623, kept.operation);
        // Reads the JSON body last sent to the mode path.
        assertEquals(2, lastSent("/SDServices/MobileAppUpdateMode.ashx").get("ModeId").getAsInt());

        // Only ModeId is set; the server refuses this id and sends back its message.
        Mode unknown = BaseQuery.createGson().fromJson("{\"ModeId\": 9}", Mode.class);
        Answer refused = Answer.of(new UpdateModeTask(home, new Answer(), unknown));
        // A refusal reaches onFailure, so succeeded stays false while response holds the server's
        // message.
        assertFalse(refused.succeeded);
        assertEquals("There is no such mode.", refused.response.getMessage());
    }

    /**
     * The answer a query reports on the main thread.
     */
    static class Answer implements ResponseListener {
        int operation;
        boolean succeeded;
        BaseResponse<? extends BasePayload> response;

        /** Starts the query, made with a new Answer, and waits for what it reports. */
        static Answer of(BaseQuery<?, ?> query) throws InterruptedException {
            // The query must have been built with an Answer as its callback, or this cast throws
            // ClassCastException.
            Answer answer = (Answer) query.callback;
            query.start();
            // Ten-second deadline, settling the main looper 50 ms at a time.
            long end = System.currentTimeMillis() + 10000;
            while (answer.response == null && System.currentTimeMillis() < end) {
                settle(50);
            }
            // A timeout fails here instead of returning an Answer with nothing in it.
            assertNotNull("no answer", answer.response);
            return answer;
        }

        @Override
        public void onSuccess(int operation, BaseResponse<? extends BasePayload> response) {
            // operation keeps the id the query reports, which tests compare with the expected
            // code.
            this.operation = operation;
            this.succeeded = true;
            this.response = response;
        }

        @Override
        public void onFailure(int operation, BaseResponse<? extends BasePayload> response) {
            this.operation = operation;
            this.response = response;
        }

        @Override
        public void onInvalidRequestHash(int operation, BaseResponse<? extends BasePayload> response, BaseQuery<? extends BasePayload, ? extends BaseRequest> query) {
            // An invalid request hash counts as a failure, so succeeded stays false.
            onFailure(operation, response);
        }

        @Override
        public Handler getHandler() {
            // Callbacks run on the main looper, which settle drives.
            return new Handler(Looper.getMainLooper());
        }
    }
}
