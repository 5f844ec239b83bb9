/*
 * Holds a response's status code, message and body, set one by one by whoever builds it and read
 * through IHttpResponse. Each field stays at its default, 0 or null, until it is set.
 */
package com.ea.eadp.http.models.impl;

import com.ea.eadp.http.models.api.IHttpResponse;

/**
 * Plain holder of a response's status code, status message and body.
 */
public class HttpResponse implements IHttpResponse {
    private int code;
    private String message;
    private String body;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getBody() {
        return body;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
