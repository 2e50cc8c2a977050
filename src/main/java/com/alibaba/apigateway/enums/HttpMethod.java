/*
 * HTTP verbs an ApiRequest can use; the tests send all but HEAD.
 */
package com.alibaba.apigateway.enums;

public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD
}
