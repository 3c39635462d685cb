/*
 * Rewrites each request to carry an Accept header of application/json, replacing any earlier
 * Accept value, then passes the rebuilt request down the chain.
 */
package io.bravovia.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * First interceptor of the shared client: asks for JSON, the format the Moshi converter reads.
 */
internal object RequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Accept", "application/json")
            .build()
        return chain.proceed(request)
    }
}
