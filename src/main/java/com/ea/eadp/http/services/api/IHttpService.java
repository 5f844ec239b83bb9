/*
 * Contract that turns a URL string into a request builder, throwing on malformed URLs.
 */
package com.ea.eadp.http.services.api;

import com.ea.eadp.http.models.api.IHttpRequest;

import java.net.MalformedURLException;

public interface IHttpService {
    public IHttpRequest getResource(String url) throws MalformedURLException;
}
