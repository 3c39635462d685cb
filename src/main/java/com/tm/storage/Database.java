/*
 * Owns the SQLite file through SQLiteOpenHelper, which creates both tables on first open. Battery
 * rows are keyed by timestamp and read back as a time-ordered map; connection rows are only
 * appended. Every method is synchronized on the instance, so loads, batched writes and purges
 * don't interleave. Retention deletes rows whose ts is older than now minus a number of days.
 */
package com.tm.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.battery.BatteryInfo;
import com.tm.monitoring.battery.BatteryOptimization;
import com.tm.monitoring.battery.DozeMode;
import com.tm.monitoring.battery.PowerSaveMode;
import com.tm.monitoring.connection.ConnectionRecord;
import com.tm.time.Clock;

import java.util.Map;
import java.util.TreeMap;

/**
 * The core's SQLite database (named by the config): the battery trace and the connection-setup
 * records, each kept for a number of days.
 */
public class Database extends SQLiteOpenHelper {

    private static final int VERSION = 1;
    /**
     * Kept as a long so a day count times it is computed in long: 30 days is 2592000000 ms, past
     * the int range, and stays exact.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    public static final String BATTERY = "battery";
    public static final String CONNECTIONS = "connections";

    public Database(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because ts is INTEGER PRIMARY KEY, there is one row per millisecond. The column order
        // must stay as it is, since loadBatteryTrace reads the columns by index.
        db.execSQL("CREATE TABLE " + BATTERY + " (ts INTEGER PRIMARY KEY, level INTEGER, status INTEGER, voltage INTEGER,"
                + " temperature INTEGER, technology TEXT, health INTEGER, plugged INTEGER, display INTEGER, doze TEXT, psm TEXT, opt TEXT)");
        // This table has no key, so records with equal timestamps all stay.
        db.execSQL("CREATE TABLE " + CONNECTIONS + " (ts INTEGER, cell TEXT, net_state INTEGER, network_type INTEGER, network_name TEXT,"
                + " handshake INTEGER, geo INTEGER, http_code INTEGER, error_code INTEGER, connection_type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized TreeMap<Long, BatteryInfo> loadBatteryTrace() {
        final TreeMap<Long, BatteryInfo> trace = new TreeMap<>();
        // A query with null columns returns every column in CREATE order, so index 0 is ts and
        // index 11 is opt. The TreeMap orders the entries by ts.
        try (Cursor c = getReadableDatabase().query(BATTERY, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                // valueOf needs the exact constant names that storeEntries writes with name(); any
                // other text, or null, throws out of the load.
                trace.put(c.getLong(0), new BatteryInfo(c.getLong(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getString(5),
                        c.getInt(6), c.getInt(7), -1, c.getInt(8), DozeMode.valueOf(c.getString(9)),
                        PowerSaveMode.valueOf(c.getString(10)), BatteryOptimization.valueOf(c.getString(11))));
            }
        }
        return trace;
    }

    /**
     * Stores the entries (an entry of the same time is replaced) and drops those older than
     * retentionDays. False when nothing was stored.
     */
    public synchronized boolean storeEntries(TreeMap<Long, BatteryInfo> entries, int retentionDays) {
        final SQLiteDatabase db = getWritableDatabase();
        // The inserts and the purge commit together. If an exception occurs, endTransaction runs
        // without setTransactionSuccessful, so none of the batch remains.
        db.beginTransaction();
        try {
            for (Map.Entry<Long, BatteryInfo> entry : entries.entrySet()) {
                final BatteryInfo info = entry.getValue();
                final ContentValues values = new ContentValues();
                values.put("ts", entry.getKey());
                values.put("level", info.getLevel());
                values.put("status", info.getStatus());
                values.put("voltage", info.getVoltage());
                values.put("temperature", info.getTemperature());
                values.put("technology", info.technology);
                values.put("health", info.health);
                values.put("plugged", info.getPlugged());
                values.put("display", info.getDisplayState());
                values.put("doze", info.getDozeMode().name());
                values.put("psm", info.getPowerSaveMode().name());
                values.put("opt", info.getBatteryOptimization().name());
                // A row with the same ts is deleted and replaced, which is how a re-sent entry
                // overwrites the stored one.
                db.insertWithOnConflict(BATTERY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // This runs even for an empty map. Example: retentionDays 7 deletes rows with ts
            // before now − 604800000.
            db.delete(BATTERY, "ts < ?", new String[]{String.valueOf(Clock.now() - retentionDays * DAY_MS)});
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Monitor.logException(e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void insert(ConnectionRecord record) {
        final ContentValues values = new ContentValues();
        values.put("ts", record.getTimestamp());
        // A missing cell info is stored as SQL NULL, otherwise as its toString text.
        values.put("cell", record.getCellInfo() != null ? record.getCellInfo().toString() : null);
        values.put("net_state", record.getSignalLevel());
        values.put("network_type", record.getNetworkType());
        values.put("network_name", record.getNetworkName());
        values.put("handshake", record.getHandshakeDuration());
        values.put("geo", record.getGeoCode());
        values.put("http_code", record.getHttpCode());
        values.put("error_code", record.getErrorCode());
        values.put("connection_type", record.getConnectionType());
        getWritableDatabase().insert(CONNECTIONS, null, values);
    }

    /**
     * Flushes the connection records older than the given number of days.
     */
    public synchronized void deleteConnectionsOlderThan(int days) {
        // Uses the same long cutoff as the battery purge, e.g. days 2 removes rows before now −
        // 172800000.
        getWritableDatabase().delete(CONNECTIONS, "ts < ?", new String[]{String.valueOf(Clock.now() - days * DAY_MS)});
    }
}
