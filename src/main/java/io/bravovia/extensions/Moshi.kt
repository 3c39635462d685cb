package io.bravovia.extensions

import com.squareup.moshi.Moshi

/**
 * The one Moshi instance of the SDK; the Retrofit converter uses it.
 */
val MOSHI: Moshi = Moshi.Builder().build()
