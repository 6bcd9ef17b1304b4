package com.galratix.games.oshirore.gpcommon.billing;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.util.IOUtils;
import com.galratix.games.oshirore.gpcommon.OshiroApiExecutor;
import com.galratix.games.oshirore.gpcommon.OshiroRequest;
import com.galratix.games.oshirore.gpcommon.OshiroResponse;
import com.galratix.games.oshirore.gpcommon.PurchaseCallback;
import com.galratix.games.oshirore.gpcommon.auth.AuthDataManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 * Async Task to exec Purchase APIs.
 */
class PurchaseTask extends AsyncTask<Void, Void, PurchaseResponse> {
    /**
     * Sends one purchase to the server for checking, retries once, and hands the status and
     * purchase token to PurchaseCallback on the UI thread.
     */
    private static final String TAG = PurchaseTask.class.getSimpleName();
    private PurchaseRequest purchaseRequest;
    private OshiroApiExecutor oshiroApiExecutor;
    private PurchaseCallback purchaseCallback;

    //  Status variable
    private int purchaseStatus = BillingConstants.PURCHASE_STATUS_UNKNOWN;
    //  Result
    private int purchaseResult = BillingConstants.PURCHASE_RESULT_UNKNOWN;

    /**
     * This is the total number of attempts, not the number of retries. A value of 2 means one
     * first try plus one retry.
     */
    private static final int MAX_OF_RETRY = 2;

    /**
     * Constructor
     * @param request request object PurchaseRequest
     * @param executor OshiroApiExecutor object
     * @param callback Callback
     */
    PurchaseTask(PurchaseRequest request, OshiroApiExecutor executor, PurchaseCallback callback) {

        this.purchaseRequest = request;
        this.oshiroApiExecutor = executor;
        this.purchaseCallback = callback;
    }

    /**
     * onPreExecute
     */
    @Override
    protected void onPreExecute() {

        // Resets both fields so isCompleted() reports false until onPostExecute sets the result.
        purchaseStatus = BillingConstants.PURCHASE_STATUS_UNKNOWN;
        purchaseResult = BillingConstants.PURCHASE_RESULT_UNKNOWN;
    }

    /**
     * doInBackground
     * @param voids Void
     * @return PurchaseResponse object
     */
    @Override
    protected PurchaseResponse doInBackground(final Void... voids) {

        // Each early return gives null, which onPostExecute treats as ERROR_RETRY.
        PurchaseResponse purchaseResponse = null;
        int tryCount = 0;

        //  Try to execute API, check result, and retry if the result is invalid
        while(tryCount < MAX_OF_RETRY) {
            try {
                purchaseRequest.setRetryCount(tryCount);
                OshiroRequest oshiroRequest = new OshiroRequest();
                oshiroRequest.setRequest(JSON.encode(purchaseRequest));
                String requestBody = JSON.encode(oshiroRequest);

                // API Request Object
                final ApiRequest apiRequest = createApiRequest(requestBody);

                // Execute Purchase Check API
                final ApiResponse apiResponse = oshiroApiExecutor.execute(apiRequest);

                // Get Response body
                purchaseResponse = analyzeApiResponse(apiResponse);

                // Without a session id the server's reply can't be retried. Returning null also
                // keeps the stored session id unchanged.
                if(purchaseResponse == null || purchaseResponse.getSessionId() == null || purchaseResponse.getSessionId().isEmpty()) {
                    //  An error may have occurred on the server.
                    //  When non session Id is returned from server, we could not retry.
                    //  Keep validity of current SessionId and Finish processing.
                    return null;
                } else {
                    //  Analyze purchase status code.
                    purchaseStatus = analyzePurchaseStatuses(purchaseResponse.getPurchaseStatuses());

                    //  Retry conditions: error and session id obtained
                    if (!isPurchaseResult(purchaseStatus)) {

                        tryCount++;
                        purchaseRequest.setSessionId(purchaseResponse.getSessionId());
                        Log.d(TAG, String.format("failed result : try(%d) %s", tryCount, purchaseResponse.getErrorMessage()));

                    } else {
                        //  Purchase success
                        break;
                    }

                }
            } catch (Exception e) {

                tryCount++;
                Log.d(TAG, String.format("exception result : try(%d) %s", tryCount, e.getMessage()));

                //  retry if possible(error response has session id)
                if(purchaseResponse == null || purchaseResponse.getSessionId() == null || purchaseResponse.getSessionId().isEmpty()) {
                    //  If non session Id is returned from server, we could not retry.
                    //  Keep validity of current SessionId and Finish processing.
                    return null;
                } else {

                    purchaseRequest.setSessionId(purchaseResponse.getSessionId());
                }
            }
        }

        // Reached after success or after all attempts are used. In the second case the last
        // response is returned, carrying its non-final status.
        return purchaseResponse;
    }

    /**
     * onPostExecute
     * @param response PurchaseResponse object
     */
    @Override
    protected void onPostExecute(PurchaseResponse response) {
        // If the receipt can't be decoded, the callback gets an empty token.
        String purchaseToken = "";

        if(response != null){
            // Storing the server's session id lets later API calls use the session it issued.
            AuthDataManager.getInstance().setSessionId(response.getSessionId());
        } else {
            purchaseStatus = BillingConstants.PURCHASE_STATUS_ERROR_RETRY;
        }

        // Must be set before the callback runs, because isCompleted() treats UNKNOWN as still
        // running.
        purchaseResult = this.convertPurchaseStatusToPurchaseResult(purchaseStatus);
        PurchaseReceipt receipt = analyzeReceipt(purchaseRequest.getSignedData());
        if(receipt != null){
            purchaseToken = receipt.getPurchaseToken();
        }

        // Execute callback
        if( purchaseCallback != null ){
            purchaseCallback.run(purchaseStatus, purchaseToken);
        }
    }

    /**
     *  Make ApiRequest
     * @param requestBody Request InApp Purchase
     * @return ApiRequest
     */
    private ApiRequest createApiRequest(final String requestBody) {
        final ApiRequest apiRequest = new ApiRequest();

        apiRequest.withHttpMethod(HttpMethodName.POST);

        apiRequest.withPath("purchase");

        apiRequest.withBody(requestBody);

        // The length is counted in bytes of the platform default charset, not in characters. For
        // example, "é" in UTF-8 counts as 2.
        apiRequest.addHeader("Content-Length", Integer.toString(requestBody.getBytes().length));

        return apiRequest;
    }

    /**
     * Analyze ApiResponse
     * @param response ApiResponse
     */
    private PurchaseResponse analyzeApiResponse(ApiResponse response) {
        PurchaseResponse purchaseResponse = null;
        try {
            final InputStream content = response.getContent();
            // With no content, null is returned, and doInBackground stops without a retry.
            if (content != null) {
                final String responseData = IOUtils.toString(content);
                content.close();
                OshiroResponse oshiroResponse = JSON.decode(responseData, OshiroResponse.class);
                // The real payload is a JSON string inside the outer OshiroResponse, so it is
                // decoded twice.
                purchaseResponse = JSON.decode(oshiroResponse.getResponse(), PurchaseResponse.class);
                Log.d(TAG, "=========================================================");
                Log.d(TAG, "=========================================================");
            }
        } catch ( final Exception ex ) {
            Log.e(TAG, "Unable to decode results analyzeApiResponse. " + ex.getMessage(), ex);
        }
        return purchaseResponse;
    }

    /**
     * Analyze PurchaseStatuses
     * @param purchaseStatuses ArrayList<HashMap<String, Integer>> purchaseStatuses
     */
    private int analyzePurchaseStatuses(ArrayList<HashMap<String, Integer>> purchaseStatuses) {

        int status;
        Iterator<Map.Entry<String, Integer>> itr;

        try {
            //  Obtain only first element
            HashMap<String, Integer> map = purchaseStatuses.get(0);
            itr = map.entrySet().iterator();
            // HashMap order is not defined, so with several keys the entry read here is not fixed.
            Map.Entry<String, Integer> entry = itr.next();
            status = entry.getValue();

        } catch ( Exception ex ) {
            Log.e(TAG, "Failed analyzePurchaseStatuses. " + ex.getMessage(), ex);
            status = BillingConstants.PURCHASE_STATUS_ERROR_RETRY;
        }

        return status;
    }

    /**
     * Analyze Purchase Data
     * @param result purchase_data
     */
    private PurchaseReceipt analyzeReceipt(String result) {
        PurchaseReceipt receipt = null;
        try {
            receipt = JSON.decode(result, PurchaseReceipt.class);
        } catch ( Exception ex ) {
            Log.e(TAG, "Unable to decode results analyzeReceipt. " + ex.getMessage(), ex);
        }
        return receipt;
    }

    /**
     * getPurchaseResult
     * @return purchaseResult PURCHASE_RESULT_*
     */
    int getPurchaseResult() {

        return purchaseResult;
    }

    /**
     * isCompleted
     * @return Purchase Completes or not
     */
    boolean isCompleted(){
        // Completed needs both a known result and finished post-processing in the callback. With
        // no callback, isCompleted never returns true.
        boolean isCompleted = false;

        //  Not completed while result is UNKNOWN
        if( purchaseResult == BillingConstants.PURCHASE_RESULT_UNKNOWN ) {
            return isCompleted;
        }

        //  Iff purchase flow is valid, check post process
        if( purchaseCallback != null ) {

            //  Check post process is completes too or not
            isCompleted = purchaseCallback.isCompleted();
        }

        return isCompleted;
    }

    /**
     * Purchase status to Purchase Result
     * @param status PURCHASE_STATUS_*
     * @return result PURCHASE_RESULT_*
     */
    private int convertPurchaseStatusToPurchaseResult(int status) {
        // Any status not listed below, including UNKNOWN, maps to ERROR_RETRY.
        int result = BillingConstants.PURCHASE_RESULT_ERROR_RETRY;

        switch (status) {
            case BillingConstants.PURCHASE_STATUS_SUCCESS:
                result = BillingConstants.PURCHASE_RESULT_SUCCESS;
                break;
            case BillingConstants.PURCHASE_STATUS_ERROR_GIVE:
                result = BillingConstants.PURCHASE_RESULT_ERROR_GIVE;
                break;
            case BillingConstants.PURCHASE_STATUS_ERROR:
                result = BillingConstants.PURCHASE_RESULT_ERROR;
                break;
            case BillingConstants.PURCHASE_STATUS_ERROR_RETRY:
            default:
                break;
        }
        return result;
    }

    /**
     * Check if purchase result is SUCCESS or ERROR_GIVE
     * @param status PURCHASE_STATUS_*
     * @return success or error
     */
    private boolean isPurchaseResult(int status) {
        // ERROR_GIVE ends retries just as SUCCESS does, because retrying won't change it.
        return status == BillingConstants.PURCHASE_STATUS_SUCCESS ||
                status == BillingConstants.PURCHASE_STATUS_ERROR_GIVE;
    }
}
