/*
 * Checks that each games query, started directly, reaches its listener as a success with the
 * expected operation id and response class. Every test builds one query with the home screen as
 * context and the shared Listener, then hands it to answer. answer starts the query, idles the
 * main looper until the listener holds a response, and fails unless that response was a success
 * under the given id. JUnit makes a new test object for each method, so the listener field and its
 * recorded answer never carry over between tests.
 */
package com.solbetor.finder.games;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.solbetor.finder.entities.games.Prize;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GamesAgreeToTermsAndConditionsRequest;
import com.solbetor.finder.entities.queries.requests.GamesLeaderBoardRequest;
import com.solbetor.finder.entities.queries.requests.GamesPopBubbleCardRequest;
import com.solbetor.finder.entities.queries.requests.GamesPopBubbleInitRequest;
import com.solbetor.finder.entities.queries.requests.GamesSetLeaderBoardNameRequest;
import com.solbetor.finder.entities.queries.requests.GamesSpinAndWinSpinRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.GamesPopBubbleInitPayload;
import com.solbetor.finder.entities.queries.responses.wrappers.EmptyResponse;
import com.solbetor.finder.entities.queries.responses.wrappers.GameByIdResponse;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesAuthenticateResponse;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesInitResponse;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesLeaderBoardResponse;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesPopBubbleCardResponse;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesSpinAndWinInitResponse;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesSpinAndWinSpinResponse;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesUserStatisticsResponse;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The games calls that no screen of the app starts, each started from the home screen against the
 * games stand-in: its listener gets the answer, with the call's operation id, parsed into the
 * call's response type.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesCallsTest {

    /**
     * Set before each test; queries use it as their context, and their request objects are built
     * from it.
     */
    private MainScreen home;
    private final Listener listener = new Listener();

    @Before
    public void startApp() throws Exception {
        home = StartTest.startHome();
    }

    @Test
    public void authenticate() throws Exception {
        // Authenticate and a few other queries take no request object; the rest are given one
        // built from the home screen.
        assertEquals(GamesAuthenticateResponse.class, answer(new Authenticate(home, listener), 789000).getClass());
    }

    @Test
    public void agreeToTermsAndConditions() throws Exception {
        // The expected id is read from AgreeToTermsAndConditions.termsCode rather than written
        // out, so the test follows that constant.
        assertEquals(EmptyResponse.class, answer(new AgreeToTermsAndConditions(home, listener,
                new GamesAgreeToTermsAndConditionsRequest(home)), AgreeToTermsAndConditions.termsCode).getClass());
    }

    @Test
    public void availableLeaderBoards() throws Exception {
        assertEquals(GamesLeaderBoardResponse.class, answer(new AvailableLeaderBoards(home, listener,
                new GamesLeaderBoardRequest(home)), 456234567).getClass());
    }

    @Test
    public void altAvailableLeaderBoardsAnswersUnderItsOwnOperation() throws Exception {
        // Same request type as availableLeaderBoards, but the listener must report a different
        // operation id, and that id is what tells the two queries apart.
        assertEquals(GamesLeaderBoardResponse.class, answer(new AltAvailableLeaderBoards(home, listener,
                new GamesLeaderBoardRequest(home)), 1888812).getClass());
    }

    @Test
    public void setLeaderBoardName() throws Exception {
        assertEquals(EmptyResponse.class, answer(new SetLeaderBoardName(home, listener,
                new GamesSetLeaderBoardNameRequest(home)), 38465).getClass());
    }

    @Test
    public void userStatistics() throws Exception {
        assertEquals(GamesUserStatisticsResponse.class, answer(new UserStatistics(home, listener), 4848777).getClass());
    }

    @Test
    public void homeScreen() throws Exception {
        assertEquals(GamesInitResponse.class, answer(new HomeScreen(home, listener), 9569843).getClass());
    }

    @Test
    public void homeScreenGame() throws Exception {
        // The number is passed to HomeScreenGame ahead of the context, and the answer must parse
        // into GameByIdResponse.
        assertEquals(GameByIdResponse.class, answer(new HomeScreenGame(3, home, listener), 9563543).getClass());
    }

    @Test
    public void vegasEffectInit() throws Exception {
        assertEquals(GamesSpinAndWinInitResponse.class, answer(new VegasEffectInit(home, listener), 7898).getClass());
    }

    @Test
    public void vegasEffectSpin() throws Exception {
        assertEquals(GamesSpinAndWinSpinResponse.class, answer(new VegasEffectSpin(home, listener,
                new GamesSpinAndWinSpinRequest(home)), 145889).getClass());
    }

    @Test
    public void popBubbleInitBringsThePrizes() throws Exception {
        // The payload is cast to GamesPopBubbleInitPayload, so another payload class throws
        // ClassCastException, and an empty prize list throws IndexOutOfBoundsException, before any
        // name is compared.
        Prize prize = ((GamesPopBubbleInitPayload) answer(new PopBubbleInit(home, listener,
                new GamesPopBubbleInitRequest(home)), 93854239).getPayload()).getPrizes().get(0);
        assertEquals("Free coffee", prize.getName());
    }

    @Test
    public void popBubbleCard() throws Exception {
        assertEquals(GamesPopBubbleCardResponse.class, answer(new PopBubbleCard(home, listener,
                new GamesPopBubbleCardRequest(home)), 115487).getClass());
    }

    /**
     * Starts the call and waits for its listener's success under the operation id.
     */
    private BaseResponse<?> answer(BaseQuery<?, ?> query, int operationId) throws Exception {
        // The result is posted through the listener's main-looper handler, so the loop below has
        // to keep idling for it to arrive.
        query.start();
        // Up to 200 rounds of 50 ms, about ten seconds, stopping as soon as the listener holds a
        // response.
        for (int i = 0; i < 200 && listener.response == null; i++) {
            StartTest.idle(50);
        }
        // A timeout, a failure and a success under another id all end here; the message shows the
        // id seen (0 if nothing came) and the server's message when there is one.
        if (listener.response == null || !listener.succeeded || listener.operationId != operationId) {
            throw new AssertionError("no answer under " + operationId + ": " + listener.operationId
                    + (listener.response != null ? " " + listener.response.getMessage() : ""));
        }
        return listener.response;
    }

    private static class Listener implements ResponseListener {
        /**
         * Bound to the main looper, so callbacks run on the thread that StartTest.idle drives.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        int operationId;
        boolean succeeded;
        /**
         * Stays null until a callback fires; answer polls this field.
         */
        BaseResponse<? extends BasePayload> response;

        @Override
        public void onSuccess(int operationId, BaseResponse<? extends BasePayload> response) {
            this.operationId = operationId;
            this.succeeded = true;
            this.response = response;
        }

        @Override
        public void onFailure(int operationId, BaseResponse<? extends BasePayload> response) {
            // succeeded is left false, so answer treats this as a failure even though a response
            // is now set.
            this.operationId = operationId;
            this.response = response;
        }

        @Override
        public void onInvalidRequestHash(int operationId, BaseResponse<? extends BasePayload> response,
                BaseQuery<? extends BasePayload, ? extends BaseRequest> query) {
            // An invalid request hash is recorded as a plain failure, and the query argument is
            // not used.
            onFailure(operationId, response);
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    }
}
