/*
 * Lets a component report whether it is active or inactive.
 */
package com.tm.config;

/**
 * The state a part runs in.
 */
public interface Config {
    ConfigValues.State getState();
}
