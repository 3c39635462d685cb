package com.tm.txflags

data class TxFlags(
    var messageNumber: Int = 0,
    var txAttempted: Int = 0
) {
    // returns the current attempt count and increments it, saturating at 0xff
    val numberOfAttempts: Int
        get() {
            val attempts = txAttempted
            if (txAttempted < 0xff)
                txAttempted++
            return attempts
        }

    // message number in the upper bits, attempt count in the lowest byte
    fun pack(): Int {
        // Example: messageNumber 3 and txAttempted 2 pack to 0x302 = 770; unpack keeps only 16
        // bits of messageNumber.
        return (messageNumber shl 8) or txAttempted
    }

    companion object {

        @JvmStatic
        fun unpack(packed: Int): TxFlags =
                TxFlags(
                        txAttempted = packed and 0xFF,
                        messageNumber = (packed shr 8) and 0xFFFF
                )
    }

}
