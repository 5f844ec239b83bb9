/*
 * Guice module binding IHttpService to HttpService, so injected clients get the URL-based request
 * factory.
 */
package com.ea.eadp.http.modules;

import com.ea.eadp.http.services.api.IHttpService;
import com.ea.eadp.http.services.impl.HttpService;
import com.google.inject.AbstractModule;

public class HttpServiceModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(IHttpService.class).to(HttpService.class);
    }
}
