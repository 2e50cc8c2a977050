package com.alibaba.apigateway.client;

import android.content.Context;

import com.alibaba.apigateway.security.SecureStoreService;
import com.alibaba.apigateway.service.HttpRpcService;
import com.alibaba.apigateway.service.RpcService;
import com.alibaba.apigateway.util.MetaDataUtil;

/**
 * Entry point of the library: the app calls init once, then sends requests through getRpcService.
 */
public class ApiGatewayClient {

    /**
     * Empty until init, so a request sent before it stops with EMPTY_APP_KEY.
     */
    private static SecureStoreService secureStoreService = new SecureStoreService(null, null);

    /**
     * Reads the app key and app secret from the app's manifest meta-data
     * com.alibaba.apigateway.appKey and com.alibaba.apigateway.appSecret.
     */
    public static void init(Context context) {
        secureStoreService = new SecureStoreService(
                MetaDataUtil.getAppMetaData("com.alibaba.apigateway.appKey", context),
                MetaDataUtil.getAppMetaData("com.alibaba.apigateway.appSecret", context));
        getRpcService().init(context);
    }

    public static RpcService getRpcService() {
        return HttpRpcService.getInstance();
    }

    public static SecureStoreService getSecureStoreService() {
        return secureStoreService;
    }
}
