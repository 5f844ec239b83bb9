package com.ea.eadp.http.models.api;

import java.net.URL;

/**
 * Request builder: setters return the request so calls can chain before a verb method; the verb
 * methods never throw and fold a failure into a response with code 0.
 */
public interface IHttpRequest {
    public IHttpResponse delete();
    public void deleteAsync(IHttpRequestListener listener);
    public IHttpResponse get();
    public void getAsync(IHttpRequestListener listener);
    public URL getResource();
    public String getValueForHeader(String key);
    public IHttpResponse post();
    public void postAsync(IHttpRequestListener listener);
    public IHttpResponse put();
    public void putAsync(IHttpRequestListener listener);
    public IHttpRequest setBody(String body);
    public IHttpRequest setBody(String body, String charset);
    public IHttpRequest setHeader(String key, String value);
    public IHttpRequest setJsonBody(String body);
    public IHttpRequest setJsonBody(String body, String charset);
    public IHttpRequest setResource(URL url);
}
