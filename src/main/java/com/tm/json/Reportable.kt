/*
 * Lets an object add its own fields to a shared JsonMessage.
 */
package com.tm.json

/**
 * Anything that writes itself into a [JsonMessage].
 */
interface Reportable {
    fun writeTo(message: JsonMessage)
}
