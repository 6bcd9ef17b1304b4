/*
 * Runs account authentication and exposes one status for callers to poll. signUp starts a
 * SignUpTask that, on success, saves the new credentials and launches the SignInTask created here.
 * signIn loads the saved credentials and starts a SignInTask directly. Call initialize first, then
 * poll getUserAuthStatus until it leaves USER_AUTH_NONE.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import android.content.Context;

import com.galratix.games.oshirore.gpcommon.OshiroApiExecutor;

public class AuthManager {
    private static final String TAG = AuthManager.class.getSimpleName();

    private Context context;

    private SignUpTask signUpTask = null;
    private SignInTask signInTask = null;

    /**
     * Holds one of the USER_AUTH_* values; while isProcessing is true, getUserAuthStatus
     * recomputes it from the tasks.
     */
    private int userAuthStatus = 0;
    private boolean isProcessing = false;

    public static final int USER_AUTH_ERROR = -1;
    public static final int USER_AUTH_NONE = 0;
    public static final int USER_AUTH_SUCCESS = 1;

    public void initialize(Context context) {
        this.context = context;
    }

    public void signUp(OshiroApiExecutor oshiroApiExecutor) {
        isProcessing = true;
        userAuthStatus = USER_AUTH_NONE;

        // The sign-in task is created without a request; SignUpTask supplies one and executes the
        // task only after a successful sign-up.
        signInTask = new SignInTask(null, oshiroApiExecutor);
        SignUpRequest signUpRequest = new SignUpRequest();
        signUpRequest.setAppVersion(AuthDataManager.getInstance().getVersionCode());
        signUpTask = new SignUpTask(context, signUpRequest, oshiroApiExecutor, signInTask);
        signUpTask.execute();
    }

    public void signIn(OshiroApiExecutor oshiroApiExecutor, int itemNum) {
        try {
            isProcessing = true;
            userAuthStatus = USER_AUTH_NONE;

            AuthDataManager authDataManager = AuthDataManager.getInstance();
            authDataManager.load(context);

            SignInRequest signInRequest = new SignInRequest();
            signInRequest.setAppVersion(authDataManager.getVersionCode());
            signInRequest.setUserName(authDataManager.getUserName());
            signInRequest.setPassword(authDataManager.getPassword());
            signInRequest.setItemNum(itemNum);

            signInTask = new SignInTask(signInRequest, oshiroApiExecutor);
            signInTask.execute();
        }
        catch (Exception e) {
            userAuthStatus = USER_AUTH_ERROR;
        }
    }

    public Integer getUserAuthStatus() {
        if(isProcessing) {
            int signup = SignUpTask.STATUS_NONE;
            if (signUpTask != null) {
                signup = signUpTask.getSignUpStatus();
            }

            int signin = SignInTask.STATUS_NONE;
            if (signInTask != null) {
                signin = signInTask.getSignInStatus();
            }

            // The tasks' ERROR status is -1, equal to USER_AUTH_ERROR, so a failure in either task
            // makes the result an error. Success needs the user id and session id that a completed
            // sign-in writes into AuthDataManager; until both are present the status stays as it
            // was.
            if (signup == USER_AUTH_ERROR || signin == USER_AUTH_ERROR) {
                userAuthStatus = USER_AUTH_ERROR;
            } else {

                AuthDataManager authDataManager = AuthDataManager.getInstance();
                if (!authDataManager.getUserId().isEmpty() && !authDataManager.getSessionId().isEmpty()) {
                    userAuthStatus = USER_AUTH_SUCCESS;
                }
            }
        }

        return userAuthStatus;
    }

    /**
     * Reloads from preferences, so the answer reflects the saved credentials before any sign-in.
     * It is true only when both name and password are non-empty.
     */
    public boolean isSignUp() {
        AuthDataManager authDataManager = AuthDataManager.getInstance();
        authDataManager.load(context);

        return !authDataManager.getUserName().isEmpty() && !authDataManager.getPassword().isEmpty();
    }
}
