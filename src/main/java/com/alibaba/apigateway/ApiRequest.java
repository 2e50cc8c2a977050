/*
 * Mutable description of one gateway call, filled through setters and read by the RPC service when
 * it sends the call. The getters hand out the live collections rather than copies, so whatever the
 * caller changes through them is what gets sent. Sending also writes back into this object: the
 * client test reads X-Ca-Signature-Headers from the request's own header map after a call.
 */
package com.alibaba.apigateway;

import com.alibaba.apigateway.enums.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A request to the API gateway. The url is address + path + queries. A form body, once set, is
 * sent instead of the byte body. The X-Ca-* headers are always signed; headers whose names start
 * with an entry of signHeaderNames are signed too.
 */
public class ApiRequest {

    private HttpMethod method;
    private String address;
    private String path;
    /**
     * Null until set; as HttpUtilTest shows, a null or empty map leaves the url as address plus
     * path with no question mark.
     */
    private Map<String, String> queries;
    /**
     * Starts as an empty HashMap so addHeader works before any setHeaders; setHeaders keeps the
     * caller's map itself, so a map that refuses put makes later addHeader calls, and the headers
     * added during sending, fail.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    private Map<String, String> formBody;
    private byte[] byteBody;
    /**
     * Starts as an empty mutable list so callers can append through getSignHeaderNames().add, as
     * the client test does with X-Trace; SignUtilTest shows signing may remove entries from it.
     */
    private List<String> signHeaderNames = new ArrayList<String>();
    /**
     * In milliseconds; 0 keeps the client's default timeouts.
     */
    private int timeout;
    private boolean trustServerCertificate;

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Map<String, String> getQueries() {
        return queries;
    }

    public void setQueries(Map<String, String> queries) {
        this.queries = queries;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getFormBody() {
        return formBody;
    }

    public void setFormBody(Map<String, String> formBody) {
        this.formBody = formBody;
    }

    public byte[] getByteBody() {
        return byteBody;
    }

    public void setByteBody(byte[] byteBody) {
        this.byteBody = byteBody;
    }

    public List<String> getSignHeaderNames() {
        return signHeaderNames;
    }

    public void setSignHeaderNames(List<String> signHeaderNames) {
        this.signHeaderNames = signHeaderNames;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isTrustServerCertificate() {
        return trustServerCertificate;
    }

    public void setTrustServerCertificate(boolean trustServerCertificate) {
        this.trustServerCertificate = trustServerCertificate;
    }
}
