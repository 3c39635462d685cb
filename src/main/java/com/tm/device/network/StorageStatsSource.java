/*
 * Looks up an app's storage statistics by storage volume UUID and uid.
 */
package com.tm.device.network;

import android.app.usage.StorageStats;

import java.util.UUID;

public interface StorageStatsSource {
    StorageStats queryStatsForUid(UUID storageUuid, int uid);
}
