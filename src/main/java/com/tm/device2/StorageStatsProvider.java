/*
 * Exposes per-uid storage statistics from StorageStatsManager, which is obtained lazily and only
 * on API 26 or higher as reported by DeviceInfo. queryStatsForUid returns null when the manager is
 * unavailable or the query throws IOException, so callers must treat null as no data.
 */
package com.tm.device2;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Build;

import com.tm.device.network.StorageStatsSource;

import java.io.IOException;
import java.util.UUID;

public class StorageStatsProvider implements StorageStatsSource {
    public Context context;
    public StorageStatsManager storageStatsManager;

    public StorageStatsProvider(Context context) {
        this.context = context;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public StorageStats queryStatsForUid(UUID storageUuid, int uid) {
        try {
            StorageStatsManager statsManager = getStorageStatsManager();
            if (statsManager != null) {
                return statsManager.queryStatsForUid(storageUuid, uid);
            }
        } catch (IOException ignore) {
        }
        return null;
    }


    @TargetApi(Build.VERSION_CODES.O)
    public final StorageStatsManager getStorageStatsManager() {
        // On older releases the field stays null, and the version check repeats on each call.
        if (storageStatsManager == null && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.O) {
            storageStatsManager = context.getSystemService(StorageStatsManager.class);
        }
        return storageStatsManager;
    }

}
