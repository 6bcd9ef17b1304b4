package com.galratix.games.oshirore.gpcommon;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;

/**
 * Client of the game's API, built by ApiClientFactory; each call sends one request.
 */
public interface OshiroApiExecutor {
    /**
     * A failed call can throw instead of returning; the tests model a lost connection that way.
     */
    ApiResponse execute(ApiRequest request);
}
