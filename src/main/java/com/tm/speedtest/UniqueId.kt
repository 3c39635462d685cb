/*
 * Builds an id from four random bytes run through ByteEncoder, followed by the timestamp in whole
 * seconds as lowercase hex; 4096000 ms gives "1000".
 */
package com.tm.speedtest

import com.tm.storage.ByteEncoder
import java.security.SecureRandom

class UniqueId {

    companion object {

        @JvmStatic
        fun generateId(currentTimeMillis: Long): String {
            val secureRandom = SecureRandom()
            val randomBytes = ByteArray(4)

            secureRandom.nextBytes(randomBytes)

            return ByteEncoder.encode(randomBytes) + java.lang.Long.toHexString(currentTimeMillis / 1000)
        }
    }

}
