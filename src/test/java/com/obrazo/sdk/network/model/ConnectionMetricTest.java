/*
 * Checks that ConnectionMetric.save stores one JSON row in connection_metric that Gson reads back
 * as an equal metric, and that a save made before TrackingManager.init leaves no row. Before each
 * test the AppDatabase instance and TrackingManager context statics are cleared by reflection, so
 * no database is left from another test; after each test the database is closed.
 */
package com.obrazo.sdk.network.model;

import static org.junit.Assert.*;

import android.database.Cursor;
import com.google.gson.Gson;
import com.obrazo.sdk.database.AppDatabase;
import com.obrazo.sdk.workers.TrackingManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectionMetricTest {

    @Before
    public void noDatabase() {
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(TrackingManager.class, "context", null);
    }

    @After
    public void closeDatabase() {
        AppDatabase.getInstance().close();
    }

    private static Cursor rows() {
        return AppDatabase.getInstance().getReadableDatabase().rawQuery("SELECT json FROM connection_metric", null);
    }

    @Test
    public void savedMetricIsReadBack() {
        TrackingManager.init(RuntimeEnvironment.getApplication());
        ConnectionMetric metric = new ConnectionMetric().setCallsTotal(3).setConnectionTimeActive5g(120);
        metric.save();
        try (Cursor rows = rows()) {
            assertTrue(rows.moveToNext());
            assertEquals(metric, new Gson().fromJson(rows.getString(0), ConnectionMetric.class));
            assertFalse(rows.moveToNext());
        }
    }

    @Test
    public void metricIsDroppedWithoutDatabase() {
        // The save runs while no context is set; init afterwards must find the table empty.
        new ConnectionMetric().setCallsTotal(1).save();
        TrackingManager.init(RuntimeEnvironment.getApplication());
        try (Cursor rows = rows()) {
            assertEquals(0, rows.getCount());
        }
    }
}
