/*
 * Builder for a single HTTP call: the setters store the URL, headers, body, content type and
 * charset, and each verb method runs the request through OpenHttpRequest. Synchronous verbs return
 * the filled response, while the Async variants run the same call on a new thread and hand the
 * result to a listener. Failures are not thrown but come back as a response with code 0 and a
 * message. Setters return this, so calls can be chained.
 */
package com.ea.eadp.http.models.impl;

import com.ea.eadp.http.models.api.IHttpRequest;
import com.ea.eadp.http.models.api.IHttpRequestListener;
import com.ea.eadp.http.models.api.IHttpResponse;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest implements IHttpRequest {
    private URL url;
    private String body;
    private String contentType;
    private String charset;
    private Map<String, String> headers;

    public HttpRequest() {
        this.headers = new HashMap<String, String>();
    }

    /**
     * Opens the connection with the stored headers and caching off, writes the body only when one
     * was set, then copies code, message and body into a new response.
     */
    private IHttpResponse makeRequest(String method) {
        IHttpResponse response = new HttpResponse();
        // Local to the call, so async verbs on the same builder each keep their own connection.
        OpenHttpRequest request = null;

        try {
            request = new OpenHttpRequest(url, method)
                    .headers(headers)
                    .useCaches(false);
            // A null body skips both the content type and the send, while a body set earlier is
            // sent with any verb, GET and DELETE included.
            if (body != null) {
                request.contentType(contentType, charset)
                    .send(body);
            }
            response.setCode(request.code());
            response.setMessage(request.message());
            response.setBody(request.body());
        } catch (Exception e) {
            response.setCode(0);
            response.setMessage(
                    String.format("Request was not successful. Details: %s", e.getLocalizedMessage())
            );
            response.setBody(null);
        } finally {
            // request stays null when building it threw, and then there is nothing to close.
            if (request != null) {
                request.closeOutputQuietly();
            }
        }
        return response;
    }

    private void makeRequestAsync(final String method, final IHttpRequestListener listener) {
        // Each async call starts its own thread. The listener runs on that thread, not the
        // caller's, and a null listener means the result is dropped.
        new Thread(new Runnable() {
            public void run() {
                IHttpResponse response = makeRequest(method);

                if (listener != null) {
                    listener.onComplete(response);
                }
            }
        }).start();
    }

    public IHttpResponse delete() {
        return this.makeRequest("DELETE");
    }

    public void deleteAsync(IHttpRequestListener listener) {
        this.makeRequestAsync("DELETE", listener);
    }

    public IHttpResponse get() {
        return this.makeRequest("GET");
    }

    public void getAsync(IHttpRequestListener listener) {
        this.makeRequestAsync("GET", listener);
    }

    public URL getResource() {
        return this.url;
    }

    public String getValueForHeader(String key) {
        return headers.get(key);
    }

    public IHttpResponse post() {
        return this.makeRequest("POST");
    }

    public void postAsync(IHttpRequestListener listener) {
        this.makeRequestAsync("POST", listener);
    }

    public IHttpResponse put() {
        return this.makeRequest("PUT");
    }

    public void putAsync(IHttpRequestListener listener) {
        this.makeRequestAsync("PUT", listener);
    }

    public HttpRequest setBody(String body) {
        return this.setBody(body, "UTF-8");
    }

    /**
     * Marks the body as form-encoded. A later setJsonBody call replaces body, charset and type,
     * since both write the same fields.
     */
    public HttpRequest setBody(String body, String charset) {
        this.body = body;
        this.charset = charset;
        this.contentType = "application/x-www-form-urlencoded";
        return this;
    }

    public HttpRequest setHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    public HttpRequest setJsonBody(String body) {
        return this.setJsonBody(body, "UTF-8");
    }

    public HttpRequest setJsonBody(String body, String charset) {
        this.body = body;
        this.charset = charset;
        this.contentType = "application/json";
        return this;
    }

    public HttpRequest setResource(URL url) {
        this.url = url;
        return this;
    }
}
