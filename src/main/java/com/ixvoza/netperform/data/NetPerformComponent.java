package com.ixvoza.netperform.data;

/**
 * The NETPERFORMComponent contains information of NetPerform library version.
 */
public class NetPerformComponent
{
    /**
     * An empty version and a versionCode of -1 mean "not set". hasInfo() becomes true as soon as
     * either one differs from its default.
     */
    public static String version = "";
    public static int versionCode = -1;

    /**
     * The NETPERFORM library version.
     *
     * @return The version of NETPERFORM library.
     */
    public static String getVersion()
    {
        return version;
    }

    /**
     * The NETPERFORM library version code.
     *
     * @return The version code of the NETPERFORM library.
     */
    public static int getVersionCode()
    {
        return versionCode;
    }

    /**
     * Checks the component info is available.
     *
     * @return true if the component info is available, otherwise false.
     */
    public static boolean hasInfo()
    {
        return !version.isEmpty() || versionCode != -1;
    }
}
