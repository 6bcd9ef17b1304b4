/*
 * Sends one sign-in request on a background thread and publishes the outcome to AuthDataManager.
 * doInBackground wraps the SignInRequest JSON in an OshiroRequest, posts it to the "signin" path
 * through OshiroApiExecutor and unwraps the reply into a SignInResponse. onPostExecute, on the UI
 * thread, stores the returned values or blanks them. status moves from NONE to DOING and then to
 * SUCCESS or ERROR, and AuthManager reads it through getSignInStatus.
 */
package com.galratix.games.oshirore.gpcommon.auth;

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

public class SignInTask extends AsyncTask<Void, Void, SignInResponse> {
    private static final String TAG = SignInTask.class.getSimpleName();

    static final int STATUS_ERROR = -1;
    static final int STATUS_NONE = 0;
    static final int STATUS_SUCCESS = 1;
    static final int STATUS_DOING = 2;
    protected int status = STATUS_NONE;

    private OshiroApiExecutor oshiroApiExecutor;
    private Integer retryCount = 0;
    private static final Integer MAX_OF_RETRY = 1;

    private SignInRequest signInRequest;

    SignInTask(SignInRequest signInRequest, OshiroApiExecutor oshiroApiExecutor) {
        this.signInRequest = signInRequest;
        this.oshiroApiExecutor = oshiroApiExecutor;
    }

    void setSignInRequest(SignInRequest signInRequest) {
        this.signInRequest = signInRequest;
    }

    @Override
    protected void onPreExecute() {
        status = STATUS_DOING;
    }

    @Override
    protected SignInResponse doInBackground(Void... voids) {
        // MAX_OF_RETRY is 1, so the loop makes a single attempt: one failure raises retryCount to
        // 1, and 1 < 1 ends the loop.
        while (retryCount < MAX_OF_RETRY) {
            try {
                OshiroRequest request = new OshiroRequest();
                // The JSON is encoded twice: first the SignInRequest becomes a string, then that
                // string becomes the value inside the OshiroRequest envelope.
                request.setRequest(JSON.encode(signInRequest));
                String signInRequestJson = JSON.encode(request);

                ApiResponse apiResponse = oshiroApiExecutor.execute(createApiRequest(signInRequestJson));
                SignInResponse signInResponse = analyzeApiResponse(apiResponse);

                // A reply that does not decode, or whose result is not "1", counts as a failed
                // attempt, the same as an exception.
                if (!isSignInResult(signInResponse)) {
                    retryCount++;
                    continue;
                }

                retryCount = 0;
                return signInResponse;
            } catch (Exception e) {
                retryCount++;
                Log.d(TAG, String.format("Exception retry(%d) %s", retryCount, e.getMessage()));
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(SignInResponse result) {
        // On failure every field is set to an empty string rather than left as it was, so ids from
        // an earlier sign-in do not survive a failed one.
        boolean succeeded = (result != null);

        String userName = succeeded ? result.getPlainTextUserName() : "";
        AuthDataManager.getInstance().setPlainTextUserName(userName);

        String userId = succeeded ? result.getUserId() : "";
        AuthDataManager.getInstance().setUserId(userId);

        String sessionId = succeeded ? result.getSessionId() : "";
        AuthDataManager.getInstance().setSessionId(sessionId);

        String environment = succeeded ? result.getEnvironment() : "";
        AuthDataManager.getInstance().setEnvironment(environment);

        status = succeeded ? STATUS_SUCCESS : STATUS_ERROR;
    }

    private ApiRequest createApiRequest(String request) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.withHttpMethod(HttpMethodName.POST);
        apiRequest.withPath("signin");
        apiRequest.withBody(request);
        // The header value is the body's byte count in the platform default charset, so a
        // 10-character ASCII body gives "10".
        apiRequest.addHeader("Content-Length", Integer.toString(request.getBytes().length));

        return apiRequest;
    }

    /**
     * Returns null when there is no response, no content stream, or when the outer or inner JSON
     * cannot be decoded. The stream is closed even if reading it fails.
     */
    private SignInResponse analyzeApiResponse(ApiResponse apiResponse) {
        SignInResponse signInResponse = null;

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
                    signInResponse = JSON.decode(oshiroResponse.getResponse(), SignInResponse.class);
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to decode results. " + e.getMessage(), e);
            }
        }

        return signInResponse;
    }

    private boolean isSignInResult(SignInResponse result) {
        return result != null && "1".equals(result.getResult());
    }

    int getSignInStatus() {
        return status;
    }
}
