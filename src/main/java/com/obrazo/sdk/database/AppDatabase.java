/*
 * Lazily opens one SQLite helper per process from the context TrackingManager holds, and hands out
 * the metric DAO bound to it; onCreate creates the DAO's table the first time the database is
 * opened for writing.
 */
package com.obrazo.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrazo.sdk.workers.TrackingManager;

/**
 * The SDK's local SQLite database. It exists once the host has handed TrackingManager its
 * context; before that getInstance() returns null.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static final String NAME = "com.obrazo.sdk.db";
    private static final int VERSION = 1;

    private static AppDatabase instance;

    private final ConnectionMetricDao connectionMetricDao = new ConnectionMetricDao(this);

    private AppDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * Synchronized, so two threads on first use make one helper; while TrackingManager has no
     * context it keeps returning null and tries again on the next call.
     */
    public static synchronized AppDatabase getInstance() {
        if (instance == null && TrackingManager.context() != null) {
            instance = new AppDatabase(TrackingManager.context());
        }
        return instance;
    }

    public ConnectionMetricDao connectionMetricDao() {
        return connectionMetricDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + ConnectionMetricDao.TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
