package com.tm.events;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The core's observer: hands the intents that reach the SDK's service to its listeners.
 */
public class RoObserver {

    private final List<IntentListener> intentListeners = new CopyOnWriteArrayList<>();

    public void addListener(IntentListener listener) {
        intentListeners.add(listener);
    }

    public void removeListener(IntentListener listener) {
        intentListeners.remove(listener);
    }

    public void onServiceIntent(Intent intent) {
        for (IntentListener listener : intentListeners) {
            listener.onServiceIntent(intent);
        }
    }
}
