/*
 * Drives sign-up and sign-in through MainActivity against a local server, and drives AuthManager
 * directly against scripted replies. Each test clears the in-memory account and starts a new
 * activity, so the stored account is what links one start to the next. Waits poll
 * GetUserAuthStatus until it leaves USER_AUTH_NONE. The last two tests count calls to pin the
 * number of tries sign-up and sign-in make.
 */
package com.galratix.games.oshirore.gpcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.galratix.games.oshirore.gpcommon.auth.AuthDataManager;
import com.galratix.games.oshirore.gpcommon.auth.AuthManager;

import host.Device;
import host.GameServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-up and sign-in from MainActivity against the game's server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private GameServer server;
    private MainActivity activity;
    /**
     * The singleton shared with the activity; the tests read the session and user name from it and
     * clear its in-memory copy to simulate a restart.
     */
    private final AuthDataManager account = AuthDataManager.getInstance();

    @Before
    public void start() throws Exception {
        server = GameServer.atAppEndpoint();
        account.clearAccount();
        activity = Device.start(MainActivity.class).get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void signUp() {
        activity.SignUp();
        // Sign-up is asynchronous, so the status is polled until it stops being USER_AUTH_NONE.
        Device.await(() -> activity.GetUserAuthStatus() != AuthManager.USER_AUTH_NONE);
    }

    @Test
    public void firstStartSignsUpThenSignsInAndKeepsTheAccount() {
        assertFalse(activity.IsSignUp());
        signUp();
        assertEquals(AuthManager.USER_AUTH_SUCCESS, activity.GetUserAuthStatus());
        assertEquals(1, server.calls("signin"));
        assertFalse(account.getSessionId().isEmpty());
        String userName = account.getUserName();

        // Only the in-memory account is cleared. The new activity reloads the stored one, so
        // IsSignUp is true and the same user name comes back.
        account.clearAccount();
        MainActivity restarted = Device.start(MainActivity.class).get();
        assertTrue(restarted.IsSignUp());
        assertEquals(userName, account.getUserName());
    }

    @Test
    public void laterSignInWithTheStoredAccountGetsANewSession() {
        signUp();
        String firstSession = account.getSessionId();
        account.clearAccount();

        MainActivity restarted = Device.start(MainActivity.class).get();
        restarted.SignIn(3);
        Device.await(() -> restarted.GetUserAuthStatus() != AuthManager.USER_AUTH_NONE);
        assertEquals(AuthManager.USER_AUTH_SUCCESS, restarted.GetUserAuthStatus());
        // Each sign-in receives a new session id from the server, even for the same stored
        // account.
        assertNotEquals(firstSession, account.getSessionId());
        assertEquals("standin", account.getEnvironment());
    }

    @Test
    public void wrongStoredPasswordEndsInError() {
        signUp();
        // Overwrites the stored password and clears memory, so SignIn reloads the bad credentials
        // and the server refuses them.
        account.store(activity, account.getUserName(), "wrong");
        account.clearAccount();
        activity.SignIn(0);
        Device.await(() -> activity.GetUserAuthStatus() != AuthManager.USER_AUTH_NONE);
        assertEquals(AuthManager.USER_AUTH_ERROR, activity.GetUserAuthStatus());
        // A failed sign-in leaves the session id empty.
        assertEquals("", account.getSessionId());
    }

    @Test
    public void stoppedServerEndsInErrorAfterTheTries() {
        // With the server down, every try fails; nothing is stored, so IsSignUp stays false.
        server.stop();
        signUp();
        assertEquals(AuthManager.USER_AUTH_ERROR, activity.GetUserAuthStatus());
        assertFalse(activity.IsSignUp());
    }

    /** Answers of the server, one a call: a reply body or null for a failed call. */
    private static OshiroApiExecutor answering(Deque<String> replies, int[] calls) {
        return request -> {
            calls[0]++;
            String reply = replies.poll();
            if (reply == null) {
                throw new IllegalStateException("no connection");
            }
            return new ApiResponse(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
        };
    }

    @Test
    public void signUpTakesThreeTriesAndNeedsResultOneWithCredentials() {
        int[] calls = {0};
        AuthManager authManager = new AuthManager();
        authManager.initialize(RuntimeEnvironment.getApplication());
        // Only a result of "1" with a non-empty password is accepted. Reply 1 has result 2, reply
        // 2 has an empty password, and reply 3 has no password, so all three tries fail. The
        // fourth, valid reply is never read: calls ends at 3 with no account.
        authManager.signUp(answering(new ArrayDeque<>(Arrays.asList(
                "{\"response\":\"{\\\"result\\\":\\\"2\\\",\\\"user_name\\\":\\\"a\\\",\\\"password\\\":\\\"b\\\"}\"}",
                "{\"response\":\"{\\\"result\\\":\\\"1\\\",\\\"user_name\\\":\\\"a\\\",\\\"password\\\":\\\"\\\"}\"}",
                "{\"response\":\"{\\\"result\\\":\\\"1\\\",\\\"user_name\\\":\\\"a\\\"}\"}",
                "{\"response\":\"{\\\"result\\\":\\\"1\\\",\\\"user_name\\\":\\\"a\\\",\\\"password\\\":\\\"b\\\"}\"}")), calls));
        Device.await(() -> authManager.getUserAuthStatus() == AuthManager.USER_AUTH_ERROR);
        assertEquals(3, calls[0]);
        assertFalse(authManager.isSignUp());
    }

    @Test
    public void signInTakesOneTry() {
        int[] calls = {0};
        AuthManager authManager = new AuthManager();
        authManager.initialize(RuntimeEnvironment.getApplication());
        // The empty queue makes the first call throw; sign-in does not retry, so calls stays at 1.
        authManager.signIn(answering(new ArrayDeque<>(), calls), 0);
        Device.await(() -> authManager.getUserAuthStatus() == AuthManager.USER_AUTH_ERROR);
        assertEquals(1, calls[0]);
    }
}
