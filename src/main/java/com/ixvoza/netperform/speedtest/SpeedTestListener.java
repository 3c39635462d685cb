/*
 * Names the reasons a speed test can be skipped.
 */
package com.ixvoza.netperform.speedtest;

/**
 * Speed tests, as the public API names them.
 */
public interface SpeedTestListener {

    /**
     * Why a speed test did not run; NONE when it ran. The code is what reports carry.
     */
    enum SkipReason {
        NONE,
        SERVER_NOT_AVAILABLE,
        CANNOT_RUN_IN_WIFI,
        CANNOT_RUN_IN_MOBILE,
        IN_ROAMING,
        CANNOT_RUN_ON_MOBILE_NETWORK_CLASS,
        CANNOT_RUN_ON_MOBILE_NETWORK_TYPE;

        public int getCode() {
            // The code is the ordinal, so inserting or reordering constants changes every code
            // sent.
            return ordinal();
        }

        /**
         * NONE for a code of no reason.
         */
        public static SkipReason fromInteger(int code) {
            // Example: 1 gives SERVER_NOT_AVAILABLE, while 0, a negative code or a code of 7 or
            // more gives NONE.
            return code > 0 && code < values().length ? values()[code] : NONE;
        }
    }
}
