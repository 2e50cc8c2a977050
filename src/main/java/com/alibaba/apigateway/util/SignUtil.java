/*
 * Computes the request signature: an HMAC-SHA256 over a canonical string, keyed with the app
 * secret's UTF-8 bytes and returned as single-line Base64. The string joins the upper-cased
 * method, four fixed headers, the custom header lines from buildSignHeaders and the resource from
 * buildCanonicalResource. buildSignHeaders also writes X-Ca-Signature-Headers into the caller's
 * header map and sorts the caller's prefix list, so sign changes its arguments.
 */
package com.alibaba.apigateway.util;

import android.util.Base64;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtil {

    /**
     * 请求签名算法 (HmacSHA256)
     */
    public static String sign(String method,
                              String path,
                              Map<String, String> headers,
                              Map<String, String> querys,
                              Map<String, String> forms,
                              List<String> signHeaderPrefixs,
                              String appSecret) {

        // Any failure, such as a null appSecret or method, is rethrown unchecked as
        // RuntimeException.
        try {
            Mac hmacSha256 = Mac.getInstance("HmacSHA256");
            byte[] key = appSecret.getBytes("UTF-8");
            hmacSha256.init(new SecretKeySpec(key, 0, key.length, "HmacSHA256"));

            StringBuilder builder = new StringBuilder();
            // The layout is METHOD, Accept, Content-MD5, Content-Type and Date, one per line; a
            // missing header leaves its line empty. With null headers, only the method line and
            // the final newline are written.
            builder.append(method.toUpperCase()).append("\n");

            if (headers != null) {
                if (headers.get("Accept") != null) {
                    builder.append(headers.get("Accept"));
                }
                builder.append("\n");

                if (headers.get("Content-MD5") != null) {
                    builder.append(headers.get("Content-MD5"));
                }
                builder.append("\n");

                if (headers.get("Content-Type") != null) {
                    builder.append(headers.get("Content-Type"));
                }
                builder.append("\n");

                if (headers.get("Date") != null) {
                    builder.append(headers.get("Date"));
                }
            }

            builder.append("\n");
            // Each header line ends in a newline, so the resource comes last and has no trailing
            // newline.
            builder.append(buildSignHeaders(headers, signHeaderPrefixs));
            builder.append(buildCanonicalResource(path, querys, forms));

            byte[] rawHmac = hmacSha256.doFinal(builder.toString().getBytes("UTF-8"));
            return new String(Base64.encode(rawHmac, Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Emits one "name:value" line per signed header, in ascending case-sensitive name order, and
     * records the names comma-separated in X-Ca-Signature-Headers. This happens only with a
     * non-null prefix list; with null, no header lines are signed, not even X-Ca- ones. Example:
     * headers {X-Ca-Key: k, X-Ca-Timestamp: 1, Accept: a} give "X-Ca-Key:k\nX-Ca-Timestamp:1\n"
     * and the names "X-Ca-Key,X-Ca-Timestamp".
     */
    private static String buildSignHeaders(Map<String, String> headers, List<String> signHeaderPrefixs) {

        StringBuilder signHeadersBuilder = new StringBuilder();

        if (signHeaderPrefixs != null) {
            // These names already have fixed lines in the string to sign, so exact matches are
            // removed from the caller's list.
            signHeaderPrefixs.remove("X-Ca-Signature");
            signHeaderPrefixs.remove("Accept");
            signHeaderPrefixs.remove("Content-MD5");
            signHeaderPrefixs.remove("Content-Type");
            signHeaderPrefixs.remove("Date");
            Collections.sort(signHeaderPrefixs);

            if (headers != null) {
                StringBuilder headerKeys = new StringBuilder();
                // Iterating a sorted copy fixes the order and lets headers be modified below
                // during the loop.
                Map<String, String> sortHeaders = new TreeMap<String, String>();
                sortHeaders.putAll(headers);

                for (Map.Entry<String, String> entry : sortHeaders.entrySet()) {
                    if (isSignedHeader(entry.getKey(), signHeaderPrefixs)) {
                        signHeadersBuilder.append(entry.getKey());
                        signHeadersBuilder.append(":");

                        // A null or empty value still signs the name followed by a colon.
                        if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                            signHeadersBuilder.append(entry.getValue());
                        }

                        signHeadersBuilder.append("\n");

                        if (headerKeys.length() > 0) {
                            headerKeys.append(",");
                        }
                        headerKeys.append(entry.getKey());
                    }
                }

                headers.put("X-Ca-Signature-Headers", headerKeys.toString());
            }
        }

        return signHeadersBuilder.toString();
    }

    /**
     * Any name starting with X-Ca- is signed whatever the list holds; other names are signed only
     * if they start with a listed prefix. Matching is case-sensitive.
     */
    private static boolean isSignedHeader(String key, List<String> signedHeaderPrefixList) {

        if (key == null || key.isEmpty()) {
            return false;
        }

        if (key.startsWith("X-Ca-")) {
            return true;
        }

        if (signedHeaderPrefixList != null) {
            for (String signedHeaderPrefix : signedHeaderPrefixList) {
                if (key.startsWith(signedHeaderPrefix)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds the path, then "?" and the parameters sorted by key. Values are used raw, not
     * URL-encoded as in the URL itself, and a form entry overrides a query entry with the same
     * key. Example: path "/v1/items", queries {b: "2", a: ""} and forms {b: "3"} give
     * "/v1/items?a&b=3".
     */
    private static String buildCanonicalResource(String path, Map<String, String> querys, Map<String, String> forms) {

        Map<String, String> params = new TreeMap<String, String>();
        StringBuilder resourceBuilder = new StringBuilder();

        if (path != null && !path.isEmpty()) {
            resourceBuilder.append(path);
        }

        if (querys != null) {
            for (Map.Entry<String, String> entry : querys.entrySet()) {
                if (entry.getKey() != null && !entry.getKey().isEmpty()) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        }

        if (forms != null) {
            for (Map.Entry<String, String> entry : forms.entrySet()) {
                if (entry.getKey() != null && !entry.getKey().isEmpty()) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        }

        StringBuilder paramBuilder = new StringBuilder();
        if (params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() == null || entry.getKey().isEmpty()) {
                    continue;
                }

                if (paramBuilder.length() > 0) {
                    paramBuilder.append("&");
                }

                paramBuilder.append(entry.getKey());

                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    paramBuilder.append("=");
                    paramBuilder.append(entry.getValue());
                }
            }
        }

        // With no parameters, no "?" is added, so the resource is just the path, or empty.
        if (paramBuilder.length() > 0) {
            resourceBuilder.append("?");
            resourceBuilder.append(paramBuilder);
        }

        return resourceBuilder.toString();
    }
}
