package com.amazonaws.mobileconnectors.apigateway;

import java.io.InputStream;

/**
 * Stand-in for the API Gateway runtime's response (not served by a registry): the body of the
 * answer as a stream.
 */
public class ApiResponse {
    private final InputStream content;

    public ApiResponse(InputStream content) {
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }
}
