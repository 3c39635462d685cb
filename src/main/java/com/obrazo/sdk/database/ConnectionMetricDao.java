/*
 * Stores each connection metric as one JSON row through the helper that AppDatabase passes in.
 */
package com.obrazo.sdk.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrazo.sdk.network.model.ConnectionMetric;
import com.google.gson.Gson;

/**
 * Connection metrics, one row each, kept as JSON.
 */
public class ConnectionMetricDao {

    static final String TABLE = "connection_metric";

    private static final Gson GSON = new Gson();

    private final SQLiteOpenHelper helper;

    ConnectionMetricDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public void insert(ConnectionMetric metric) {
        ContentValues values = new ContentValues();
        // A plain Gson writes every non-transient field, not only the @Expose fields that
        // ApiClient's converter sends.
        values.put("json", GSON.toJson(metric));
        helper.getWritableDatabase().insert(TABLE, null, values);
    }
}
