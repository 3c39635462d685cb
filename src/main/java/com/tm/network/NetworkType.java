/*
 * Lists the radio network types with their numeric codes and the class from 2G to 5G that each
 * belongs to, and looks a type up by its code. A code outside the table resolves to UNKNOWN, so
 * callers never get null.
 */
package com.tm.network;

/**
 * The radio network types and the network classes (2G to 5G) they belong to.
 */
public class NetworkType {

    /**
     * The network classes.
     */
    public enum NetworkClass {
        CLASS_UNKNOWN,
        CLASS_2G,
        CLASS_3G,
        CLASS_4G,
        CLASS_5G
    }

    /**
     * The network types; each code equals TelephonyManager's NETWORK_TYPE_* value.
     */
    public enum NetworkCodeEntry {
        UNKNOWN(0, NetworkClass.CLASS_UNKNOWN),
        GPRS(1, NetworkClass.CLASS_2G),
        EDGE(2, NetworkClass.CLASS_2G),
        UMTS(3, NetworkClass.CLASS_3G),
        CDMA(4, NetworkClass.CLASS_2G),
        EVDO_0(5, NetworkClass.CLASS_3G),
        EVDO_A(6, NetworkClass.CLASS_3G),
        RTT(7, NetworkClass.CLASS_2G),
        HSDPA(8, NetworkClass.CLASS_3G),
        HSUPA(9, NetworkClass.CLASS_3G),
        HSPA(10, NetworkClass.CLASS_3G),
        IDEN(11, NetworkClass.CLASS_2G),
        EVDO_B(12, NetworkClass.CLASS_3G),
        LTE(13, NetworkClass.CLASS_4G),
        EHRPD(14, NetworkClass.CLASS_3G),
        HSPAP(15, NetworkClass.CLASS_3G),
        GSM(16, NetworkClass.CLASS_2G),
        TD_SCDMA(17, NetworkClass.CLASS_3G),
        IWLAN(18, NetworkClass.CLASS_4G),
        LTE_CA(19, NetworkClass.CLASS_4G),
        NR(20, NetworkClass.CLASS_5G),
        // not a TelephonyManager type: marks a connection over Wi-Fi
        WIFI(100, NetworkClass.CLASS_UNKNOWN);

        public final int code;
        public final NetworkClass networkClass;

        NetworkCodeEntry(int code, NetworkClass networkClass) {
            this.code = code;
            this.networkClass = networkClass;
        }

        public int getCode() {
            return code;
        }

        public NetworkClass getNetworkClass() {
            return networkClass;
        }

        /**
         * UNKNOWN for a code of no known type.
         */
        public static NetworkCodeEntry fromCode(int code) {
            // A linear scan over all the constants. values() returns a new array on every call.
            for (NetworkCodeEntry entry : values()) {
                if (entry.code == code) {
                    return entry;
                }
            }
            // Example: 20 gives NR and 100 gives WIFI, while 21 or -1 give UNKNOWN.
            return UNKNOWN;
        }
    }
}
