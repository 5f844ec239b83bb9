/*
 * Mutable holder for an HTTP status code, status message and response body text.
 */
package com.ea.eadp.http.models.api;

public interface IHttpResponse {
    public int getCode();
    public String getMessage();
    public String getBody();
    public void setCode(int code);
    public void setMessage(String message);
    public void setBody(String body);
}
