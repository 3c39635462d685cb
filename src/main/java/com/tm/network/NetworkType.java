package com.tm.network;

/**
 * The radio network types and the network classes (2G to 5G) they belong to.
 */
public class NetworkType {

    /**
     * The network classes.
     */
    public enum NetworkTypeEntry {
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
        UNKNOWN(0, NetworkTypeEntry.CLASS_UNKNOWN),
        GPRS(1, NetworkTypeEntry.CLASS_2G),
        EDGE(2, NetworkTypeEntry.CLASS_2G),
        UMTS(3, NetworkTypeEntry.CLASS_3G),
        CDMA(4, NetworkTypeEntry.CLASS_2G),
        EVDO_0(5, NetworkTypeEntry.CLASS_3G),
        EVDO_A(6, NetworkTypeEntry.CLASS_3G),
        RTT(7, NetworkTypeEntry.CLASS_2G),
        HSDPA(8, NetworkTypeEntry.CLASS_3G),
        HSUPA(9, NetworkTypeEntry.CLASS_3G),
        HSPA(10, NetworkTypeEntry.CLASS_3G),
        IDEN(11, NetworkTypeEntry.CLASS_2G),
        EVDO_B(12, NetworkTypeEntry.CLASS_3G),
        LTE(13, NetworkTypeEntry.CLASS_4G),
        EHRPD(14, NetworkTypeEntry.CLASS_3G),
        HSPAP(15, NetworkTypeEntry.CLASS_3G),
        GSM(16, NetworkTypeEntry.CLASS_2G),
        TD_SCDMA(17, NetworkTypeEntry.CLASS_3G),
        IWLAN(18, NetworkTypeEntry.CLASS_4G),
        LTE_CA(19, NetworkTypeEntry.CLASS_4G),
        NR(20, NetworkTypeEntry.CLASS_5G),
        // not a TelephonyManager type: marks a connection over Wi-Fi
        WIFI(100, NetworkTypeEntry.CLASS_UNKNOWN);

        public final int code;
        public final NetworkTypeEntry networkClass;

        NetworkCodeEntry(int code, NetworkTypeEntry networkClass) {
            this.code = code;
            this.networkClass = networkClass;
        }

        public int getCode() {
            return code;
        }

        public NetworkTypeEntry getNetworkClass() {
            return networkClass;
        }

        /**
         * UNKNOWN for a code of no known type.
         */
        public static NetworkCodeEntry fromCode(int code) {
            for (NetworkCodeEntry entry : values()) {
                if (entry.code == code) {
                    return entry;
                }
            }
            return UNKNOWN;
        }
    }
}
