/*
 * Declares an empty public class with no fields or methods.
 */
package com.alibaba.apigateway.service;

public class AccsRpcService {
}
