/*
 * Builds the request URL and the gateway system headers, including the HMAC signature that
 * SignUtil computes.
 */
package com.alibaba.apigateway.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpUtil {

    /**
     * Joins address and path as given, with no slash added between them, then appends a query
     * string if any entry produced text. Keys are appended raw and values are UTF-8 URL-encoded. A
     * key with an empty value appears alone, and the value of an empty key is appended raw.
     * Example: {a: "x y", b: ""} gives "?a=x+y&b", in the map's iteration order.
     */
    public static String initialUrl(String address, String path, Map<String, String> query) {

        StringBuilder builder = new StringBuilder();
        builder.append(address);

        if (path != null && !path.isEmpty()) {
            builder.append(path);
        }

        if (query != null) {
            StringBuilder pathBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : query.entrySet()) {
                if (pathBuilder.length() > 0) {
                    pathBuilder.append("&");
                }

                if ((entry.getKey() == null || entry.getKey().isEmpty())
                && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    pathBuilder.append(entry.getValue());
                }

                if (entry.getKey() != null && !entry.getKey().isEmpty()) {
                    pathBuilder.append(entry.getKey());

                    if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                        pathBuilder.append("=");

                        try {
                            pathBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            // do nothing
                        }
                    }
                }
            }

            if (pathBuilder.length() > 0) {
                builder.append("?").append(pathBuilder);
            }
        }

        return builder.toString();
    }

    /**
     * Adds the timestamp (epoch milliseconds), app key and SDK headers before signing; SignUtil
     * always signs X-Ca- headers, so these become part of the signature. The passed map is
     * modified and returned, and a null map is replaced by a new one.
     */
    public static Map<String, String> initialSystemHeader(
            String method,
            String address,
            String path,
            Map<String, String> headers,
            List<String> signHeaderPrefixs,
            Map<String, String> querys,
            Map<String, String> forms,
            String appKey,
            String appSecret) throws MalformedURLException {

        if (headers == null) {
            headers = new HashMap<>();
        }

        headers.put("X-Ca-Timestamp", String.valueOf(new Date().getTime()));
        headers.put("X-Ca-Key", appKey);
        headers.put("X-Ca-SDK", "Android");
        headers.put("X-Ca-SDK-Version", "0.1.0");

        // The signature is stored last, so it is not part of its own input. sign also writes
        // X-Ca-Signature-Headers into this same map.
        headers.put("X-Ca-Signature", SignUtil.sign(
                method,
                path,
                headers,
                querys,
                forms,
                signHeaderPrefixs,
                appSecret));

        return headers;
    }
}
