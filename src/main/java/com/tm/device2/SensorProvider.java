/*
 * Forwards sensor registration and lookup to the system SensorManager, which is fetched lazily and
 * cached on first use. Each operation checks getSensorManager first. When the service is
 * unavailable, registering and unregistering do nothing and getDefaultSensor returns null.
 */
package com.tm.device2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tm.device.network.SensorSource;

public class SensorProvider implements SensorSource {
    public Context context;
    public SensorManager sensorManager;

    public SensorProvider(Context context) {
        this.context = context;
    }

    public final SensorManager getSensorManager() {
        // A null service result is not cached, so later calls retry the lookup.
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        return sensorManager;
    }

    @Override
    public void registerListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs) {
        if (getSensorManager() != null) {
            getSensorManager().registerListener(listener, sensor, samplingPeriodUs);
        }
    }

    @Override
    public void unregisterListener(SensorEventListener listener) {
        if (getSensorManager() != null) {
            sensorManager.unregisterListener(listener);
        }
    }

    @Override
    public Sensor getDefaultSensor(int type) {
        if (getSensorManager() != null) {
            return sensorManager.getDefaultSensor(type);
        }
        return null;
    }
}
