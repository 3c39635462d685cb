/*
 * Wraps a string as a text/plain UTF-8 body, as the sdkClientKey part of ApiService.authenticate
 * needs.
 */
package com.obrazo.sdk.network;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RequestBodies {

    private static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");

    /**
     * A plain-text part of a multipart request.
     */
    public static RequestBody create(String value) {
        return RequestBody.create(value, TEXT);
    }
}
