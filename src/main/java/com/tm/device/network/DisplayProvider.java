/*
 * Supplies the device's default Display; callers reach it through DeviceInfo.getWindowManager.
 */
package com.tm.device.network;

import android.view.Display;

public interface DisplayProvider {
    Display getDefaultDisplay();
}
