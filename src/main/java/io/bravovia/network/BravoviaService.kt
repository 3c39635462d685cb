package io.bravovia.network

/**
 * The Retrofit service that ApiHolder builds. No call of it is made in the SDK yet, so it
 * declares no endpoint.
 */
interface BravoviaService
