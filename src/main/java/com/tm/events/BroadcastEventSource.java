/*
 * Lets a subclass turn broadcasts into listener calls. It registers one receiver with the
 * subclass's filter on start, passes each intent to onIntentReceived, and unregisters on stop.
 */
package com.tm.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A source fed by broadcasts, which it receives while started.
 */
public abstract class BroadcastEventSource<L> extends BaseEventSource<L> {

    public final Context context;
    private BroadcastReceiver receiver;

    public BroadcastEventSource(Context context) {
        this.context = context;
    }

    public abstract void onIntentReceived(Context context, Intent intent);

    public final void registerReceiver(IntentFilter filter) {
        // While a receiver is registered, further calls are ignored, even with a different filter.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Runs on the main thread, since no handler is given at registration.
                    onIntentReceived(context, intent);
                }
            };
            context.registerReceiver(receiver, filter);
        }
    }

    public final void unregisterReceiver() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // the context was torn down with its receivers
            }
            // Cleared even when unregistering threw, so the next registerReceiver starts fresh.
            receiver = null;
        }
    }
}
