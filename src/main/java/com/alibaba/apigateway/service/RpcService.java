/*
 * Contract for a transport: set it up with an Android Context, then send an ApiRequest either
 * blocking, returning the ApiResponse, or asynchronously through a callback.
 */
package com.alibaba.apigateway.service;

import android.content.Context;

import com.alibaba.apigateway.ApiInvokeException;
import com.alibaba.apigateway.ApiRequest;
import com.alibaba.apigateway.ApiResponse;
import com.alibaba.apigateway.ApiResponseCallback;

/**
 * rpc service
 */
public interface RpcService {

    void init(Context context);

    ApiResponse call(ApiRequest apiRequest) throws ApiInvokeException;

    void call(ApiRequest apiRequest, final ApiResponseCallback callback);
}
