/*
 * Keeps one BravoviaService, created through ApiFactory on first access. JvmStatic gives Java a
 * static getter.
 */
package io.bravovia.network

internal object ApiHolder {

    @JvmStatic
    val service: BravoviaService by lazy(ApiHolderCreator)

    private object ApiHolderCreator : () -> BravoviaService {

        override fun invoke(): BravoviaService {
            return ApiFactory.createService(BravoviaService::class)
        }
    }

}
