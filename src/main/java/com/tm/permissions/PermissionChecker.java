/*
 * Answers the SDK's permission questions from the package manager, app ops and stored settings.
 * Usage access is checked in three separate steps: declared in the manifest, supported by the
 * system, and granted through app ops. Runtime permissions are checked for this app's own process
 * and uid.
 */
package com.tm.permissions;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.tm.monitoring.Monitor;
import com.tm.o.prefs.AppSettings;

import java.util.Arrays;

/**
 * Checks the usage access (PACKAGE_USAGE_STATS) the SDK's traffic statistics need, the
 * permissions the core requires, and those the telephony facade gates its reads and calls on.
 */
public class PermissionChecker {

    /**
     * All four must be granted for hasRequiredPermissions to return true.
     */
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private final Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    public boolean isDeclared() {
        try {
            // Reads this app's own manifest. A failed lookup is logged and treated as not
            // declared.
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests no permissions at all.
            return info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.PACKAGE_USAGE_STATS);
        } catch (Exception e) {
            Monitor.logException(e);
            return false;
        }
    }

    public boolean isSupported() {
        // A null usage-stats service means the device offers no usage access at all.
        return context.getSystemService(Context.USAGE_STATS_SERVICE) != null;
    }

    public boolean isGranted() {
        final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is an app op, so checkPermission cannot report it. Only MODE_ALLOWED
        // counts, which means MODE_DEFAULT reads as not granted.
        return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The stored choice whether to ask for usage access; defValue while none is stored.
     */
    public boolean shouldRequest(boolean defValue) {
        final Boolean required = AppSettings.getUsageAccessRequired();
        return required != null ? required : defValue;
    }

    public boolean hasPermission(String permission) {
        // The check uses this process's pid and uid, so it answers for the app itself.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasReadPhoneState() {
        return hasPermission(Manifest.permission.READ_PHONE_STATE);
    }

    public boolean hasCallPhone() {
        return hasPermission(Manifest.permission.CALL_PHONE);
    }

    public boolean hasRequiredPermissions() {
        // Stops at the first permission that is missing.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }
}
