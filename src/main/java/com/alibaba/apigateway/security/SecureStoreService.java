package com.alibaba.apigateway.security;

/**
 * Keeps the app key and app secret that ApiGatewayClient.init reads from the app's meta-data.
 */
public class SecureStoreService {

    private final String appKey;
    private final String appSecret;

    public SecureStoreService(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }
}
