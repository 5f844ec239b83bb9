package com.ea.eadp.http.models.api;

/**
 * Request builder: setters return the request so calls can chain before a verb method; the verb
 * methods never throw and fold a failure into a response with code 0.
 */
public interface IHttpRequest {
    public IHttpResponse get();
    public IHttpResponse post();
    public IHttpRequest setHeader(String key, String value);
    public IHttpRequest setJsonBody(String body);
}
