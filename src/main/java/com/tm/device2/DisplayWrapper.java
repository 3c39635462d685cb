/*
 * Supplies the default Display through DisplayProvider. It fetches the WindowManager system
 * service from the stored context on first use and caches it in a field.
 */
package com.tm.device2;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.tm.device.network.DisplayProvider;

public class DisplayWrapper implements DisplayProvider {

    public Context context;
    public WindowManager windowManager;

    public DisplayWrapper(Context context) {
        this.context = context;
    }

    public final WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    @Override
    public Display getDefaultDisplay() {
        // If the service lookup gives no manager, the result is null rather than a Display.
        return getWindowManager() != null ? windowManager.getDefaultDisplay() : null;
    }
}
