/*
 * Checks SignUtil.sign against a string to sign built by hand and hashed with HMAC-SHA256 under
 * the same secret, along with the changes sign makes to the header map and name list it is given.
 */
package com.alibaba.apigateway.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SignUtilTest {

    /**
     * Base64 of the HMAC-SHA256 of the UTF-8 string, keyed with the UTF-8 secret, matching the
     * form sign is expected to return.
     */
    private static String hmacSha256(String secret, String stringToSign) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void signsStandardLinesSignedHeadersAndCanonicalResource() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("X-Ca-Timestamp", "1");
        headers.put("X-Ca-Key", "k");
        headers.put("X-Custom-Id", "c");
        headers.put("Other", "o");
        // A mutable copy is needed because sign removes entries from this list; a list from
        // Arrays.asList alone would refuse the removal.
        List<String> signHeaderNames = new ArrayList<>(Arrays.asList("X-Custom", "Content-Type"));
        Map<String, String> queries = new HashMap<>();
        queries.put("b", "2");
        queries.put("a", "query");
        queries.put("", "token");
        Map<String, String> forms = new HashMap<>();
        forms.put("a", "1 2");
        forms.put("c", "");

        String signature = SignUtil.sign("post", "/p", headers, queries, forms, signHeaderNames, "secret");

        // The lowercase method comes out as POST, then Accept, an empty Content-MD5, Content-Type
        // and an empty Date. X-Ca-* and X-Custom-Id, matched by the prefix X-Custom, follow in
        // sorted order, while Other and Content-Type get no header line. The form's a=1 2
        // overrides the query's a=query, c appears bare, the empty-key token is dropped and values
        // stay unencoded.
        assertEquals(hmacSha256("secret", "POST\napplication/json\n\napplication/x-www-form-urlencoded\n\n"
                + "X-Ca-Key:k\nX-Ca-Timestamp:1\nX-Custom-Id:c\n"
                + "/p?a=1 2&b=2&c"), signature);
        // sign writes the list of signed names into the caller's header map.
        assertEquals("X-Ca-Key,X-Ca-Timestamp,X-Custom-Id", headers.get("X-Ca-Signature-Headers"));
        // Content-Type is dropped from the caller's list while the prefix X-Custom stays.
        assertEquals(Arrays.asList("X-Custom"), signHeaderNames);
    }
}
