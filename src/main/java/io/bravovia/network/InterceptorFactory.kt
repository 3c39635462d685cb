/*
 * Creates an OkHttp logging interceptor whose output messages are each forwarded to BravoviaLog.v.
 */
package io.bravovia.network

import io.bravovia.BravoviaLog
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

internal fun createLoggingInterceptor(): Interceptor {
    return HttpLoggingInterceptor(BravoviaLogger)
}

private object BravoviaLogger : HttpLoggingInterceptor.Logger {

    override fun log(message: String) {
        BravoviaLog.v(message)
    }
}
