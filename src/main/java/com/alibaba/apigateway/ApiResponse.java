/*
 * Result of one call, tied for good to the request that produced it through the constructor; the
 * status code, success flag, request id, error text, body and response headers are filled in later
 * through setters.
 */
package com.alibaba.apigateway;

import java.util.Map;

/**
 * The gateway's answer to an ApiRequest. requestId and errorMessage come from the X-Ca-Request-Id
 * and X-Ca-Error-Message response headers.
 */
public class ApiResponse {

    private final ApiRequest request;
    private int code;
    /**
     * In the tests a 200 answer comes back with true and the gateway's 400 refusal with false.
     */
    private boolean success;
    private String requestId;
    private String errorMessage;
    private byte[] body;
    /**
     * The client test finds the request id under the lower-case key x-ca-request-id, so look-ups
     * here must use the key case the map was filled with.
     */
    private Map<String, String> headers;

    public ApiResponse(ApiRequest request) {
        this.request = request;
    }

    public ApiRequest getRequest() {
        return request;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
