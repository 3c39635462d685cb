/*
 * An unchecked exception, so setup callers need not declare it; it carries only a message.
 */
package com.ixvoza.netperform;

/**
 * Thrown when NetPerform can't be initialized with the given configuration or environment.
 */
public class NetPerformException extends RuntimeException
{
    public NetPerformException(String message)
    {
        super(message);
    }
}
