/*
 * Stand-in for the API gateway, which can't be had here. It checks each request's X-Ca-Key and
 * X-Ca-Signature against its own app key and secret, rebuilding the string to sign from the
 * request as received, and answers an accepted request with a fresh X-Ca-Request-Id and an echo
 * of the method, the path with its query and the body. A refused request gets 400 with
 * X-Ca-Error-Message. Run alone: java stubs/gateway/GatewayStub.java PORT APPKEY APPSECRET
 */
package gateway;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GatewayStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("gateway stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Listens on loopback; port 0 takes a free port.
     */
    public static HttpServer start(int port, String appKey, String appSecret) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, appKey, appSecret));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String appKey, String appSecret) throws IOException {
        byte[] body = readAll(exchange);
        Headers headers = exchange.getRequestHeaders();
        byte[] answer = new byte[0];
        int code = 400;

        if (!appKey.equals(headers.getFirst("X-Ca-Key"))) {
            exchange.getResponseHeaders().add("X-Ca-Error-Message", "Invalid AppKey");
        } else if (!sign(exchange, body, appSecret).equals(headers.getFirst("X-Ca-Signature"))) {
            exchange.getResponseHeaders().add("X-Ca-Error-Message", "Invalid Signature");
        } else {
            // An accepted request is answered here with an echo of itself instead of being passed
            // on to a backend service, as the API gateway does.
            code = 200;
            exchange.getResponseHeaders().add("X-Ca-Request-Id", UUID.randomUUID().toString());
            ByteArrayOutputStream echo = new ByteArrayOutputStream();
            echo.write((exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n").getBytes(StandardCharsets.UTF_8));
            echo.write(body);
            answer = echo.toByteArray();
        }

        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head || answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * METHOD, Accept, Content-MD5, Content-Type and Date lines, a Name:value line for each header
     * named in X-Ca-Signature-Headers, then the path with the decoded query and form parameters
     * merged and sorted by key (form over query).
     */
    private static String sign(HttpExchange exchange, byte[] body, String appSecret) {
        Headers headers = exchange.getRequestHeaders();
        StringBuilder builder = new StringBuilder(exchange.getRequestMethod()).append("\n");
        for (String name : new String[]{"Accept", "Content-MD5", "Content-Type", "Date"}) {
            builder.append(valueOf(headers, name)).append("\n");
        }

        String signedHeaders = valueOf(headers, "X-Ca-Signature-Headers");
        if (!signedHeaders.isEmpty()) {
            for (String name : signedHeaders.split(",")) {
                builder.append(name).append(":").append(valueOf(headers, name)).append("\n");
            }
        }

        Map<String, String> params = new TreeMap<>();
        putParams(params, exchange.getRequestURI().getRawQuery());
        if (valueOf(headers, "Content-Type").startsWith("application/x-www-form-urlencoded")) {
            putParams(params, new String(body, StandardCharsets.UTF_8));
        }

        builder.append(exchange.getRequestURI().getPath());
        String separator = "?";
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(separator).append(entry.getKey());
            if (!entry.getValue().isEmpty()) {
                builder.append("=").append(entry.getValue());
            }
            separator = "&";
        }

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(builder.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putParams(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = decode(equals < 0 ? pair : pair.substring(0, equals));
            if (!key.isEmpty()) {
                params.put(key, equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String valueOf(Headers headers, String name) {
        String value = headers.getFirst(name);
        return value == null ? "" : value;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = exchange.getRequestBody().read(buffer)) > 0; ) {
            body.write(buffer, 0, read);
        }
        return body.toByteArray();
    }
}
