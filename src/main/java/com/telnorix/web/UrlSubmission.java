package com.telnorix.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A GET of a URL with URL-encoded parameters as its query, in the order they were added.
 */
public class UrlSubmission {
    private URL url;
    private StringBuffer query = new StringBuffer();

    public UrlSubmission(URL url) {
        this.url = url;
    }

    public void addParam(String name, String value) throws IOException {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(URLEncoder.encode(name, "UTF-8")).append('=')
                .append(URLEncoder.encode(value, "UTF-8"));
    }

    public InputStream submit() throws IOException {
        return new URL(url + "?" + query).openConnection().getInputStream();
    }
}
