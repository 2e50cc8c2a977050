/*
 * Kinds of failure the client reports, each with fixed text that ApiInvokeException uses as its
 * message.
 */
package com.alibaba.apigateway.enums;

public enum ErrorMessage {

    INVOKE_API_ERROR("Fail to invoke api"),
    EMPTY_APP_KEY("App key is empty"),
    EMPTY_APP_SECRET("App secret is empty");

    private final String message;

    ErrorMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
