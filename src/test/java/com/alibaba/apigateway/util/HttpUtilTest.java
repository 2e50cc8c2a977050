/*
 * Checks HttpUtil.initialUrl: values are form-encoded in UTF-8 (space as +, & as %26, é as
 * %C3%A9), an empty key adds its value as a bare token, an empty value leaves only the key, and
 * null or empty queries add no question mark.
 */
package com.alibaba.apigateway.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpUtilTest {

    @Test
    public void initialUrlEncodesValuesAndKeepsBareTokens() {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("a", "x y&\u00e9");
        query.put("", "token");
        query.put("b", "");

        assertEquals("http://h/p?a=x+y%26%C3%A9&token&b", HttpUtil.initialUrl("http://h", "/p", query));
        assertEquals("http://h/p", HttpUtil.initialUrl("http://h", "/p", null));
        assertEquals("http://h/p", HttpUtil.initialUrl("http://h", "/p", Collections.<String, String>emptyMap()));
    }
}
