/*
 * Callback told that the set of active subscriptions changed.
 */
package com.tm.events;

public interface SubscriptionListener {
    void onSubscriptionsChanged();
}
