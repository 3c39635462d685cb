/*
 * Wraps the system PowerManager behind PowerManagerWrapper, fetching it lazily on first use and
 * caching it in a public field. Each query calls getPowerManager first, so a missing service
 * yields false or null instead of throwing. isLightDeviceIdleMode goes through a ReflectionHelper
 * built lazily over the cached manager's runtime class. Any failure there is logged to Monitor and
 * reported as false.
 */
package com.tm.device2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.tm.device.network.PowerManagerWrapper;
import com.tm.monitoring.Monitor;
import com.tm.storage.ReflectionHelper;

import java.lang.reflect.Method;

public class PowerStateProvider implements PowerManagerWrapper {
    public Context context;
    public PowerManager powerManager;
    public ReflectionHelper reflector;

    public PowerStateProvider(Context context) {
        this.context = context;
    }

    public final PowerManager getPowerManager() {
        // A null service result is not cached, so the next call retries the lookup.
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        return powerManager;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public boolean isInteractive() {
        // The && short-circuits, so the field is read only after getPowerManager has filled it.
        return getPowerManager() != null && powerManager.isInteractive();
    }

    @Override
    public boolean isScreenOn() {
        return getPowerManager() != null && powerManager.isScreenOn();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isIgnoringBatteryOptimizations(String packageName) {
        return getPowerManager() != null && powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isPowerSaveMode() {
        return getPowerManager() != null && powerManager.isPowerSaveMode();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isDeviceIdleMode() {
        return getPowerManager() != null && powerManager.isDeviceIdleMode();
    }

    @Override
    public boolean isLightDeviceIdleMode() {
        boolean result = false;
        try {
            if (getReflector() != null) {
                // hidden API, looked up by reflection
                Method method = reflector.getMethod("isLightDeviceIdleMode", new Class[0]);
                if (method != null) {
                    // A null result unboxes to a NullPointerException, and a non-Boolean result
                    // fails the cast; both are caught below and give false.
                    result = (Boolean) method.invoke(reflector.getTarget());
                }
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
        return result;
    }

    @Override
    public PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
        // Callers must handle a null wake lock when the service is unavailable.
        return getPowerManager() != null ? powerManager.newWakeLock(levelAndFlags, tag) : null;
    }

    public final ReflectionHelper getReflector() {
        if (reflector == null && getPowerManager() != null) {
            try {
                // Resolving the class from the instance's runtime name lets methods of the
                // concrete class be found. On failure the reflector stays null and the next call
                // tries again.
                Class<?> powerManagerClazz = Class.forName(powerManager.getClass().getName());
                if (powerManagerClazz != null) {
                    reflector = new ReflectionHelper(powerManager, powerManagerClazz);
                }
            } catch (ClassNotFoundException e) {
            } catch (Exception e) {
                Monitor.logException(e);
            }
        }
        return reflector;
    }
}
