package com.ea.eadp.http.models.impl;

import java.net.URL;
import java.util.Map;

/**
 * The served http-request library's request, keeping its own type through headers(...) and
 * useCaches(...), and opening closeOutputQuietly() to this package.
 */
class OpenHttpRequest extends com.github.kevinsawicki.http.HttpRequest {
    OpenHttpRequest(URL url, String method) {
        super(url, method);
    }

    @Override
    public OpenHttpRequest headers(Map<String, String> headers) {
        super.headers(headers);
        return this;
    }

    @Override
    public OpenHttpRequest useCaches(boolean useCaches) {
        super.useCaches(useCaches);
        return this;
    }

    @Override
    protected com.github.kevinsawicki.http.HttpRequest closeOutputQuietly() {
        return super.closeOutputQuietly();
    }
}
