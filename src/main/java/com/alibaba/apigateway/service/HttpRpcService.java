/*
 * Sends API gateway requests over HTTP with OkHttp, either blocking or queued with a callback.
 * Each call picks a client (selectClient), turns the ApiRequest into a signed OkHttp request
 * (buildRequest, with buildBody and HttpUtil), runs it, and copies status, gateway headers and
 * body into an ApiResponse (fillResponse). Both clients are static and shared by every caller.
 * init replaces trustAllClient; until init succeeds, that field is a plain OkHttpClient. Failures
 * on either path reach the caller as ApiInvokeException.
 */
package com.alibaba.apigateway.service;

import android.content.Context;
import android.util.Log;

import com.alibaba.apigateway.ApiInvokeException;
import com.alibaba.apigateway.ApiRequest;
import com.alibaba.apigateway.ApiResponse;
import com.alibaba.apigateway.ApiResponseCallback;
import com.alibaba.apigateway.client.ApiGatewayClient;
import com.alibaba.apigateway.enums.ErrorMessage;
import com.alibaba.apigateway.security.SecureStoreService;
import com.alibaba.apigateway.util.HttpUtil;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

/**
 * http client
 */
public class HttpRpcService implements RpcService {

    /**
     * Used when the request does not set trustServerCertificate; per-request timeouts go on a
     * derived copy, so this shared instance is never changed.
     */
    private static OkHttpClient defaultClient = new OkHttpClient();
    /**
     * Chosen when the request sets trustServerCertificate. Before init succeeds it behaves like a
     * plain default client.
     */
    private static OkHttpClient trustAllClient = new OkHttpClient();

    private static HttpRpcService instance = new HttpRpcService();

    public static HttpRpcService getInstance() {
        return instance;
    }

    /**
     * Takes the first X509TrustManager from the default TrustManagerFactory and installs a TLS
     * socket factory built on it into trustAllClient. Passing a null KeyStore makes the factory
     * use the platform's default trust store. Any failure is logged and swallowed, which leaves
     * the previous client in place.
     */
    public void init(Context context) {

        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            // OkHttp's sslSocketFactory call needs the matching X509TrustManager, so setup stops
            // here without one.
            if (trustManager == null) {
                throw new IllegalStateException("no X509TrustManager available");
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            trustAllClient = trustAllClient.newBuilder().sslSocketFactory(sslSocketFactory, trustManager).build();
        } catch (Exception e) {
            Log.e("API_GATEWAY_RPC_SERVICE", "fail to init httpclient", e);
        }

        Log.i("API_GATEWAY_RPC_SERVICE", "Initialize RpcService");
    }

    /**
     * Blocks the calling thread until the response is read. The response is closed in finally only
     * after fillResponse has copied the body into bytes, so the returned ApiResponse does not need
     * the open connection. Missing credentials, network errors and read errors all surface as
     * ApiInvokeException.
     */
    public ApiResponse call(ApiRequest apiRequest) throws ApiInvokeException {
        final ApiResponse apiResponse = new ApiResponse(apiRequest);

        try {
            OkHttpClient client = selectClient(apiRequest);
            Request httpRequest = buildRequest(apiRequest).build();
            Response response = client.newCall(httpRequest).execute();

            try {
                fillResponse(apiResponse, response);
                return apiResponse;
            } catch (Exception e) {
                throw new ApiInvokeException(e, ErrorMessage.INVOKE_API_ERROR);
            } finally {
                response.close();
            }
        } catch (Exception e) {
            throw new ApiInvokeException(e, ErrorMessage.INVOKE_API_ERROR);
        }
    }

    /**
     * Request building runs on the caller's thread, so an empty app key or secret reaches
     * callback.onException before anything is queued. Network results arrive later on an OkHttp
     * dispatcher thread.
     */
    public void call(ApiRequest apiRequest, final ApiResponseCallback callback) {

        final ApiResponse apiResponse = new ApiResponse(apiRequest);
        try {
            OkHttpClient client = selectClient(apiRequest);
            Request httpRequest = buildRequest(apiRequest).build();
            client.newCall(httpRequest).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onException(new ApiInvokeException(e, ErrorMessage.INVOKE_API_ERROR));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // onSuccess fires only after finally has closed the response, which works
                    // because the body bytes were already copied. On failure, the early return
                    // keeps onSuccess from also firing.
                    try {
                        fillResponse(apiResponse, response);
                    } catch (Exception e) {
                        Log.i("API_GATEWAY_RPC_SERVICE", "Fail to handle api response", e);
                        callback.onException(new ApiInvokeException(e, ErrorMessage.INVOKE_API_ERROR));
                        return;
                    } finally {
                        response.close();
                    }

                    callback.onSuccess(apiResponse);
                }
            });
        } catch (Exception e) {
            callback.onException(new ApiInvokeException(e, ErrorMessage.INVOKE_API_ERROR));
        }
    }

    /**
     * Picks the shared client by the trust flag. A non-zero timeout then derives a new client that
     * uses that many milliseconds for read, write and connect; e.g. 5000 gives 5 s for each. A
     * timeout of 0 keeps the shared client's settings.
     */
    private static OkHttpClient selectClient(ApiRequest apiRequest) {

        OkHttpClient client = defaultClient;

        if (apiRequest.isTrustServerCertificate()) {
            client = trustAllClient;
        }

        if (apiRequest.getTimeout() != 0) {
            client = client.newBuilder()
                    .readTimeout(apiRequest.getTimeout(), TimeUnit.MILLISECONDS)
                    .writeTimeout(apiRequest.getTimeout(), TimeUnit.MILLISECONDS)
                    .connectTimeout(apiRequest.getTimeout(), TimeUnit.MILLISECONDS)
                    .build();
        }

        return client;
    }

    /**
     * Checks credentials, then builds the URL and the method body, then signs. Content-Type must
     * be added to the request headers before initialSystemHeader runs, because SignUtil reads that
     * header into the string to sign. The signed map then replaces the request's headers, so every
     * call mutates the ApiRequest.
     */
    private Request.Builder buildRequest(final ApiRequest request) throws Exception {

        SecureStoreService secureStoreService = ApiGatewayClient.getSecureStoreService();
        String appKey = secureStoreService.getAppKey();
        String appSecret = secureStoreService.getAppSecret();

        // app key is required
        if (appKey == null || appKey.isEmpty()) {
            throw new ApiInvokeException(ErrorMessage.EMPTY_APP_KEY);
        }

        // app secret is required
        if (appSecret == null || appSecret.isEmpty()) {
            throw new ApiInvokeException(ErrorMessage.EMPTY_APP_SECRET);
        }

        Request.Builder httpRequestBuilder = new Request.Builder();

        // url
        httpRequestBuilder.url(HttpUtil.initialUrl(request.getAddress(), request.getPath(), request.getQueries()));

        // method body
        switch (request.getMethod()) {
            case GET: {
                httpRequestBuilder.get();
                break;
            }
            // The content type comes from the built body: form encoding for a form body,
            // application/octet-stream for a byte body.
            case POST: {
                RequestBody body = buildBody(request);
                request.addHeader("Content-Type", body.contentType().toString());
                httpRequestBuilder.post(body);
                break;
            }
            case PUT: {
                request.addHeader("Content-Type", buildBody(request).contentType().toString());
                httpRequestBuilder.put(buildBody(request));
                break;
            }
            case DELETE: {
                httpRequestBuilder.delete();
                break;
            }
            case HEAD: {
                httpRequestBuilder.head();
                break;
            }
        }

        // header
        request.setHeaders(HttpUtil.initialSystemHeader(
                request.getMethod().name(),
                request.getAddress(),
                request.getPath(),
                request.getHeaders(),
                request.getSignHeaderNames(),
                request.getQueries(),
                request.getFormBody(),
                appKey,
                appSecret));

        // Copies every final header onto the OkHttp request, including X-Ca-Signature and
        // X-Ca-Signature-Headers added during signing.
        if (request.getHeaders() != null && !request.getHeaders().entrySet().isEmpty()) {
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                httpRequestBuilder.addHeader(header.getKey(), header.getValue());
            }
        }

        return httpRequestBuilder;
    }

    /**
     * A form body takes precedence over a byte body. If both are null, an empty form body is
     * returned, so POST and PUT always get a body with a content type.
     */
    private RequestBody buildBody(final ApiRequest request) {

        if (request.getFormBody() != null) {
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            if (!request.getFormBody().isEmpty()) {
                for (Map.Entry<String, String> entry : request.getFormBody().entrySet()) {
                    formBodyBuilder.add(entry.getKey(), entry.getValue());
                }
            }
            return formBodyBuilder.build();
        } else if (request.getByteBody() != null) {
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/octet-stream");
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    sink.write(request.getByteBody());
                }
            };
        } else {
            return new FormBody.Builder().build();
        }
    }

    /**
     * Copies the status code, the success flag (2xx in OkHttp), the X-Ca-Request-Id and
     * X-Ca-Error-Message headers, and the whole body as bytes. Reading the body consumes it, so
     * this can run only once per response.
     */
    private static void fillResponse(ApiResponse apiResponse, Response response) throws Exception {

        apiResponse.setCode(response.code());
        apiResponse.setSuccess(response.isSuccessful());
        apiResponse.setRequestId(response.header("X-Ca-Request-Id"));
        apiResponse.setErrorMessage(response.header("X-Ca-Error-Message"));

        apiResponse.setBody(response.body().bytes());

        if (response != null && response.headers() != null) {
            // Collapses the multimap to one value per name by keeping only the first; e.g. two
            // Set-Cookie values leave just the first one.
            Map<String, List<String>> headerMap = response.headers().toMultimap();
            if (headerMap != null && !headerMap.isEmpty()) {

                Map<String, String> headerMapResult = new HashMap<String, String>();
                for (Map.Entry<String, List<String>> header : headerMap.entrySet()) {
                    String headerField = header.getKey();
                    List<String> headerValue = header.getValue();

                    if (headerField != null) {
                        if (headerValue != null && !headerValue.isEmpty()) {
                            headerMapResult.put(headerField, headerValue.get(0));
                        } else {
                            // A header name with no values is kept with a null value rather than
                            // dropped.
                            headerMapResult.put(headerField, null);
                        }
                    }
                }

                apiResponse.setHeaders(headerMapResult);
            } else {
                apiResponse.setHeaders(new HashMap<String, String>());
            }
        } else {
            apiResponse.setHeaders(new HashMap<String, String>());
        }
    }
}
