/*
 * Converts an element of type X into a new JsonMessage.
 */
package com.tm.json

/**
 * Maps an element to the entries of a [JsonMessage].
 */
interface JsonMapper<X> {
    fun mapTo(element: X): JsonMessage
}
