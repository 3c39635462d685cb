/*
 * Callback told when the app moves to the foreground or the background.
 */
package com.tm.events;

public interface ForegroundListener {
    void onForeground();

    void onBackground();
}
