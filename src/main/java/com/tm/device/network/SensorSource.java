/*
 * Wraps the sensor manager's register, unregister and default-sensor lookup; the sampling period
 * is in microseconds.
 */
package com.tm.device.network;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;

public interface SensorSource {
    void registerListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs);

    void unregisterListener(SensorEventListener listener);

    Sensor getDefaultSensor(int type);
}
