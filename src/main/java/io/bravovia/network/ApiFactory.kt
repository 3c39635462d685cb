/*
 * Builds Retrofit service proxies that share one OkHttp client. The client and the Retrofit
 * instance are both created lazily by provider objects that serve as lazy initializers, so neither
 * exists until the first createService call.
 */
package io.bravovia.network

import io.bravovia.extensions.MOSHI
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import kotlin.reflect.KClass

internal object ApiFactory {

    private val client: OkHttpClient by lazy(HttpClientProvider)
    private val retrofit: Retrofit by lazy(RetrofitProvider)

    fun <T : Any> createService(clazz: KClass<T>): T {
        return retrofit.create(clazz.java)
    }

    private object HttpClientProvider : () -> OkHttpClient {
        override fun invoke(): OkHttpClient {
            return OkHttpClient.Builder()
                .apply {
                    // Application interceptors run in the order they are added. The logging
                    // interceptor therefore sees each request after RequestInterceptor has passed
                    // it on.
                    addInterceptor(RequestInterceptor)
                    addInterceptor(createLoggingInterceptor())
                }
                .build()
        }
    }

    private object RetrofitProvider : () -> Retrofit {
        override fun invoke(): Retrofit {
            return Retrofit.Builder()
                .apply {
                    addConverterFactory(MoshiConverterFactory.create(MOSHI))
                    baseUrl("https://api.sdk.example/")
                    // Reading client here triggers its lazy initialization, so building Retrofit
                    // also builds the HTTP client.
                    client(client)
                }
                .build()
        }
    }
}
