package com.tm.device.network;

/**
 * Sets the volume index of an audio stream (AudioManager.setStreamVolume).
 */
public interface SignalConfig {
    void setValue(int streamType, int index, int flags);
}
