/*
 * Every non-Object method of the built client sends its first argument, as an ApiRequest, to
 * endpoint plus path, unsigned. The SDK's client dispatches by method annotations and can sign
 * requests.
 */
package com.amazonaws.mobileconnectors.apigateway;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the API Gateway runtime's client factory (not served by a registry): build makes
 * an implementation of the given client interface whose execute sends each ApiRequest over HTTP
 * to endpoint + path.
 */
public class ApiClientFactory {
    private String endpoint;

    public ApiClientFactory endpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public <T> T build(Class<T> apiClass) {
        Object client = Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[] {apiClass},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class
                        ? method.invoke(this, args) : execute((ApiRequest) args[0]));
        return apiClass.cast(client);
    }

    private ApiResponse execute(ApiRequest request) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(endpoint + request.getPath()).openConnection();
        http.setRequestMethod(request.getHttpMethod().name());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            http.setRequestProperty(header.getKey(), header.getValue());
        }
        if (request.getBody() != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(request.getBody().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = http.getResponseCode();
        return new ApiResponse(code < 400 ? http.getInputStream() : http.getErrorStream());
    }
}
