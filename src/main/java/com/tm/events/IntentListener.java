/*
 * Callback handed each intent that RoObserver forwards from the service.
 */
package com.tm.events;

import android.content.Intent;

public interface IntentListener {
    void onServiceIntent(Intent intent);
}
