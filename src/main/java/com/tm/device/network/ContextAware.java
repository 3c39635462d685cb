package com.tm.device.network;

/**
 * Marks a facade that holds the application context.
 */
public interface ContextAware {
}
