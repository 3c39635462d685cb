/*
 * Stores string preferences Base64-encoded. The delegate getter and setter route through
 * readDecoded and writeEncoded, which wrap the base PreferenceDelegate read and write with
 * Base64Codec.
 */
package com.tm.o.prefs

import kotlin.reflect.KProperty

/**
 * Decorates preference delegate for Base64 encoded strings.
 */
class EncodedStringPreference(name: String, default: String) : PreferenceDelegate<String>(name, default) {
    override operator fun getValue(thisRef: Any?, property: KProperty<*>): String = readDecoded(thisRef, property)
    override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = writeEncoded(thisRef, property, value)

    public fun readDecoded(thisRef: Any?, property: KProperty<*>): String {
        // If the stored text is not valid Base64, it comes back unchanged, because decodeBase64
        // returns its input on failure.
        val encoded = super.getValue(thisRef, property)
        return Base64Codec.decodeBase64(encoded)
    }
    public fun writeEncoded(thisRef: Any?, property: KProperty<*>, value: String) {
        super.setValue(thisRef, property, Base64Codec.encodeBase64(value))
    }
}
