/*
 * Registers a new account in the background and, on success, saves the returned credentials and
 * starts the sign-in that AuthManager chained to it. doInBackground wraps the SignUpRequest JSON
 * in an OshiroRequest, posts it to the "signup" path and unwraps the reply. onPostExecute, on the
 * UI thread, persists the name and password and executes the waiting SignInTask. This task's
 * status covers only the sign-up step.
 */
package com.galratix.games.oshirore.gpcommon.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.util.IOUtils;
import com.galratix.games.oshirore.gpcommon.OshiroApiExecutor;
import com.galratix.games.oshirore.gpcommon.OshiroRequest;
import com.galratix.games.oshirore.gpcommon.OshiroResponse;

import java.io.InputStream;

import net.arnx.jsonic.JSON;

public class SignUpTask extends AsyncTask<Void, Void, SignUpResponse> {
    private static final String TAG = SignUpTask.class.getSimpleName();

    static final int STATUS_ERROR = -1;
    static final int STATUS_NONE = 0;
    static final int STATUS_SUCCESS = 1;
    static final int STATUS_DOING = 2;
    protected int status = STATUS_NONE;

    private OshiroApiExecutor oshiroApiExecutor;
    private int retryCount = 0;
    /**
     * Allows up to three attempts: on failures retryCount goes 0, 1, 2, and the loop ends with
     * null once it reaches 3.
     */
    private static final int MAX_OF_RETRY = 3;

    private Context context;
    private SignInTask signInTask;

    private SignUpRequest signUpRequest;

    SignUpTask(Context context, SignUpRequest signUpRequest, OshiroApiExecutor oshiroApiExecutor, SignInTask signInTask) {
        this.context = context;
        this.signUpRequest = signUpRequest;
        this.oshiroApiExecutor = oshiroApiExecutor;
        this.signInTask = signInTask;
    }

    @Override
    protected void onPreExecute() {
        status = STATUS_DOING;
    }

    @Override
    protected SignUpResponse doInBackground(Void... voids) {
        while (retryCount < MAX_OF_RETRY) {
            try {
                OshiroRequest request = new OshiroRequest();
                request.setRequest(JSON.encode(signUpRequest));
                String signUpRequestJson = JSON.encode(request);

                ApiResponse apiResponse = oshiroApiExecutor.execute(createApiRequest(signUpRequestJson));
                SignUpResponse signUpResponse = analyzeApiResponse(apiResponse);

                if (!isSignUpResult(signUpResponse)) {
                    retryCount++;
                    continue;
                }

                retryCount = 0;
                return signUpResponse;
            } catch (Exception e) {
                // Logs the count before incrementing, so the first failure shows retry(0), whereas
                // SignInTask logs after incrementing.
                Log.d(TAG, String.format("retry(%d) %s", retryCount, e.getMessage()));
                retryCount++;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(SignUpResponse result) {
        if (result != null) {
            String userName = result.getUserName();
            String password = result.getPassword();

            AuthDataManager authDataManager = AuthDataManager.getInstance();

            // The credentials are saved before the sign-in starts, so they survive even if that
            // sign-in fails.
            authDataManager.store(context, userName, password);

            // Set before the sign-in begins, so AuthManager can see sign-up success while the
            // sign-in is still running; overall success then waits for the user and session ids.
            status = STATUS_SUCCESS;

            SignInRequest signInRequest = new SignInRequest();
            signInRequest.setAppVersion(authDataManager.getVersionCode());
            signInRequest.setUserName(userName);
            signInRequest.setPassword(password);
            signInRequest.setItemNum(0);
            // The request is set before execute because the SignInTask was created without one and
            // doInBackground encodes it.
            signInTask.setSignInRequest(signInRequest);
            signInTask.execute();
        } else {
            status = STATUS_ERROR;
        }
    }

    private ApiRequest createApiRequest(String request) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.withHttpMethod(HttpMethodName.POST);
        apiRequest.withPath("signup");
        apiRequest.withBody(request);
        apiRequest.addHeader("Content-Length", Integer.toString(request.getBytes().length));

        return apiRequest;
    }

    private SignUpResponse analyzeApiResponse(ApiResponse apiResponse) {
        SignUpResponse signUpResponse = null;

        if (apiResponse != null) {
            try {
                InputStream responseContentStream = apiResponse.getContent();
                if (responseContentStream != null) {
                    String responseData;
                    try {
                        responseData = IOUtils.toString(responseContentStream);
                    } finally {
                        responseContentStream.close();
                    }

                    OshiroResponse oshiroResponse = JSON.decode(responseData, OshiroResponse.class);
                    signUpResponse = JSON.decode(oshiroResponse.getResponse(), SignUpResponse.class);
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to decode results. " + e.getMessage(), e);
            }
        }

        return signUpResponse;
    }

    /**
     * A result of "1" alone is not enough. If the name or password is absent, its getter returns
     * null and isEmpty throws, which the loop's catch counts as a failed attempt.
     */
    private boolean isSignUpResult(SignUpResponse result) {
        return result != null
                && "1".equals(result.getResult())
                && !result.getUserName().isEmpty()
                && !result.getPassword().isEmpty();
    }

    int getSignUpStatus() {
        return status;
    }
}
