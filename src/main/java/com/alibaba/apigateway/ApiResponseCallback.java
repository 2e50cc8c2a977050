package com.alibaba.apigateway;

/**
 * Receives the outcome of RpcService.call(apiRequest, callback).
 */
public interface ApiResponseCallback {

    void onSuccess(ApiResponse response);

    void onException(ApiInvokeException exception);
}
