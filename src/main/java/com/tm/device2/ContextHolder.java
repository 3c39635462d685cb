/*
 * Holds the Android Context given at construction in a public field, meeting ContextAware with no
 * further behavior.
 */
package com.tm.device2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.tm.device.network.ContextAware;

public class ContextHolder implements ContextAware {
    public Context context;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ContextHolder(Context context) {
        this.context = context;
    }

}
