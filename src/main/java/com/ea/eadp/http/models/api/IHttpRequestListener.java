/*
 * Callback that receives the response once an asynchronous HTTP request finishes.
 */
package com.ea.eadp.http.models.api;

public interface IHttpRequestListener {
    public void onComplete(IHttpResponse result);
}
