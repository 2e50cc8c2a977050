/*
 * Robolectric tests that drive the whole client against a local gateway started before each test
 * on a free loopback port with app key 12345 and secret secret. Each test first writes the app key
 * and secret into the app's manifest meta-data and calls ApiGatewayClient.init, then sends
 * requests through getRpcService, either blocking with call or through a callback, and checks
 * codes, echoed bodies, signing headers and ApiInvokeException kinds. Loopback ServerSocket
 * instances act as a closed port, a server that cuts its body short and a server that never
 * answers.
 */
package com.alibaba.apigateway.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.apigateway.ApiInvokeException;
import com.alibaba.apigateway.ApiRequest;
import com.alibaba.apigateway.ApiResponse;
import com.alibaba.apigateway.ApiResponseCallback;
import com.alibaba.apigateway.enums.ErrorMessage;
import com.alibaba.apigateway.enums.HttpMethod;
import com.sun.net.httpserver.HttpServer;

import gateway.GatewayStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApiGatewayClientTest {

    private HttpServer gateway;

    @Before
    public void startGateway() throws Exception {
        // Port 0 takes a free port, which request() reads back from gateway.getAddress(); initApp
        // must use these same key and secret values for a call to be accepted.
        gateway = GatewayStub.start(0, "12345", "secret");
    }

    @After
    public void stopGateway() {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        gateway.stop(0);
    }

    /** Sets the app's manifest meta-data and starts the library as an app does. */
    private static void initApp(Object appKey, String appSecret) {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // putInt models a numeric value in the manifest; the first test checks that init still
        // yields the text "12345".
        if (appKey instanceof Integer) {
            metaData.putInt("com.alibaba.apigateway.appKey", (Integer) appKey);
        } else if (appKey != null) {
            metaData.putString("com.alibaba.apigateway.appKey", (String) appKey);
        }
        if (appSecret != null) {
            metaData.putString("com.alibaba.apigateway.appSecret", appSecret);
        }
        // Replaces the meta-data that Robolectric's package manager reports for this app, so the
        // look-ups inside init see these values.
        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        // Each call builds a new credential store, so a later initApp in the same test replaces
        // the earlier values.
        ApiGatewayClient.init(context);
    }

    private ApiRequest request(HttpMethod method, String path) {
        ApiRequest request = new ApiRequest();
        request.setMethod(method);
        request.setAddress("http://127.0.0.1:" + gateway.getAddress().getPort());
        request.setPath(path);
        return request;
    }

    private static String text(ApiResponse response) {
        return new String(response.getBody(), StandardCharsets.UTF_8);
    }

    @Test
    public void initReadsNumericAppKeyAsTextAndSignedGetIsAccepted() throws Exception {
        initApp(12345, "secret");
        assertEquals("12345", ApiGatewayClient.getSecureStoreService().getAppKey());
        // get(0) requires this to be the first message logged under that tag during the test.
        assertEquals("Initialize RpcService", ShadowLog.getLogsForTag("API_GATEWAY_RPC_SERVICE").get(0).msg);

        ApiRequest request = request(HttpMethod.GET, "/items");
        Map<String, String> queries = new HashMap<>();
        // The space must reach the gateway encoded as +, which the contains check below confirms.
        queries.put("name", "a b");
        queries.put("page", "2");
        request.setQueries(queries);
        request.addHeader("X-Trace", "t-1");
        // In the expected X-Ca-Signature-Headers value the client's own X-Ca-* names and X-Trace
        // appear in sorted order.
        request.getSignHeaderNames().add("X-Trace");

        ApiResponse response = ApiGatewayClient.getRpcService().call(request);

        assertEquals(200, response.getCode());
        assertTrue(response.isSuccess());
        assertNotNull(response.getRequestId());
        assertEquals(response.getRequestId(), response.getHeaders().get("x-ca-request-id"));
        // HashMap order is not fixed, so only the prefix and one name=value pair of the echoed
        // query are checked.
        assertTrue(text(response), text(response).startsWith("GET /items?"));
        assertTrue(text(response).contains("name=a+b"));
        assertEquals("X-Ca-Key,X-Ca-SDK,X-Ca-SDK-Version,X-Ca-Timestamp,X-Trace",
                request.getHeaders().get("X-Ca-Signature-Headers"));
    }

    @Test
    public void formAndByteBodiesAreSentAndSigned() throws Exception {
        initApp("12345", "secret");

        ApiRequest form = request(HttpMethod.POST, "/form");
        // The key a is in both the query and the form; the gateway still accepts the signature,
        // and the echo keeps both, a=query in the url and a=form in the body.
        form.setQueries(Collections.singletonMap("a", "query"));
        Map<String, String> fields = new TreeMap<>();
        fields.put("a", "form");
        fields.put("b", "x&y");
        form.setFormBody(fields);
        form.setByteBody(new byte[]{1});
        ApiResponse response = ApiGatewayClient.getRpcService().call(form);
        assertEquals(text(response), 200, response.getCode());
        // Form fields arrive in the TreeMap's key order, with the & inside b's value encoded as
        // %26.
        assertEquals("POST /form?a=query\na=form&b=x%26y", text(response));

        for (HttpMethod method : new HttpMethod[]{HttpMethod.POST, HttpMethod.PUT}) {
            ApiRequest bytes = request(method, "/bytes");
            bytes.setByteBody("raw body".getBytes(StandardCharsets.UTF_8));
            bytes.setTrustServerCertificate(true);
            response = ApiGatewayClient.getRpcService().call(bytes);
            assertEquals(200, response.getCode());
            // The enum's toString gives the constant name, so the echo starts with POST or PUT.
            assertEquals(method + " /bytes\nraw body", text(response));
        }
    }

    /** Sends the request with a callback and waits for what reaches it. */
    private static Object callWithCallback(ApiRequest request) throws Exception {
        // Both callback methods complete the same future, so whichever fires first decides the
        // result; the caller casts it to the type it expects, and a wrong type fails with
        // ClassCastException.
        final CompletableFuture<Object> outcome = new CompletableFuture<>();
        ApiGatewayClient.getRpcService().call(request, new ApiResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                outcome.complete(response);
            }

            @Override
            public void onException(ApiInvokeException exception) {
                outcome.complete(exception);
            }
        });
        // Waits at most 10 seconds, after which a TimeoutException fails the test.
        return outcome.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void callbackGetsSuccessOrException() throws Exception {
        initApp("12345", "secret");

        ApiRequest request = request(HttpMethod.DELETE, "/items/1");
        ApiResponse response = (ApiResponse) callWithCallback(request);
        assertEquals(200, response.getCode());
        // A DELETE with no body echoes only the request line and its newline.
        assertEquals("DELETE /items/1\n", text(response));

        // Binding and then closing a loopback socket gives a port that is most likely free, so
        // connecting to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        request = request(HttpMethod.GET, "/");
        request.setAddress("http://127.0.0.1:" + closed.getLocalPort());
        ApiInvokeException exception = (ApiInvokeException) callWithCallback(request);
        assertEquals(ErrorMessage.INVOKE_API_ERROR, exception.getErrorMessage());

        // A body cut short after the status line reaches onException, not onSuccess.
        try (final ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = cut.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads the request's header lines up to the blank line that ends them before
                    // replying.
                    while (!in.readLine().isEmpty()) {
                    }
                    // Promises 10 body bytes, sends 3 and then closes the socket, so the body read
                    // fails after the status line has arrived.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc"
                            .getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }).start();
            // Reuses the GET request from above, changing only its address.
            request.setAddress("http://127.0.0.1:" + cut.getLocalPort());
            exception = (ApiInvokeException) callWithCallback(request);
            assertEquals(ErrorMessage.INVOKE_API_ERROR, exception.getErrorMessage());
        }
    }

    @Test
    public void wrongSecretIsRefusedByTheGateway() throws Exception {
        // The key matches the gateway's but the secret does not, so only the signature check
        // fails.
        initApp("12345", "other");

        ApiResponse response = ApiGatewayClient.getRpcService().call(request(HttpMethod.GET, "/items"));

        assertEquals(400, response.getCode());
        assertFalse(response.isSuccess());
        // This text is the gateway's X-Ca-Error-Message response header.
        assertEquals("Invalid Signature", response.getErrorMessage());
    }

    @Test
    public void missingAppKeyOrSecretStopsTheRequest() {
        initApp(null, "secret");
        assertStoppedWith(ErrorMessage.EMPTY_APP_KEY);
        initApp("12345", null);
        assertStoppedWith(ErrorMessage.EMPTY_APP_SECRET);
    }

    /**
     * A missing credential surfaces as INVOKE_API_ERROR wrapping a second ApiInvokeException that
     * names which value is missing.
     */
    private void assertStoppedWith(ErrorMessage cause) {
        try {
            ApiGatewayClient.getRpcService().call(request(HttpMethod.GET, "/items"));
            // fail() throws AssertionError, which the catch below does not take, so a call that
            // returns fails the test.
            fail();
        } catch (ApiInvokeException e) {
            assertEquals(ErrorMessage.INVOKE_API_ERROR, e.getErrorMessage());
            assertEquals(cause, ((ApiInvokeException) e.getCause()).getErrorMessage());
        }
    }

    @Test
    public void requestTimeoutEndsACallThatGetsNoAnswer() throws Exception {
        initApp("12345", "secret");
        // The socket never accepts, but with a backlog of 1 the system still completes the
        // connection, so the call connects and then waits for an answer that never comes until the
        // 300 ms timeout ends it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ApiRequest request = request(HttpMethod.GET, "/");
            request.setAddress("http://127.0.0.1:" + silent.getLocalPort());
            request.setTimeout(300);
            long start = System.nanoTime();
            try {
                ApiGatewayClient.getRpcService().call(request);
                fail();
            } catch (ApiInvokeException e) {
                assertEquals(ErrorMessage.INVOKE_API_ERROR, e.getErrorMessage());
            }
            // Five seconds leaves ample slack above 300 ms while still failing the test if the
            // call hangs.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        }
    }
}
