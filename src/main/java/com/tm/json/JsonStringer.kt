package com.tm.json

/**
 * Utility for generating JSON.
 */
class JsonStringer {

    private var depth = 0

    private val buffer = StringBuilder()
    /**
     * indent is never assigned in this class, so writeNewline adds nothing and the output stays on
     * one line.
     */
    private var indent: String? = null

    /**
     * Appends key values as strings.
     * @param key String element in the buffer
     */
    fun append(key: String): JsonStringer {
        buffer.append(key)
        return this
    }

    /**
     * Append a new value enclosed in curly brackets.
     * @param value An object to store in the buffer
     */
    fun writeValue(value: Any?): JsonStringer {
        // Every value, nested messages included, is wrapped in braces. That is why braces inside
        // strings must be replaced.
        openObject()
        when {
            value is JsonMessage -> {
                // depth changes only around a nested message and only affects indentation of its
                // entries.
                increaseDepth()
                writeNewline()
                value.writeTo(this)
                decreaseDepth()
            }
            value is Boolean     -> writeBoolean(value)
            value is Number    -> writeNumber(value)
            // A null value renders as {null}.
            value == null       -> buffer.append("null")
            else                -> writeEscaped(value.toString())
        }
        closeObject()
        return this
    }

    fun decreaseDepth() {
        depth--
    }

    fun increaseDepth() {
        depth++
    }

    /**
     * Append a new number value.
     * @param number number to store in the buffer
     */
    fun writeNumber(number: Number) {
        buffer.append(number)
    }

    /**
     * Append an opening curly bracket
     */
    fun openObject() {
        buffer.append("{")
    }

    /**
     * Append a closing curly bracket and a new line
     */
    fun closeObject() {
        buffer.append("}")
        writeNewline()
    }

    /**
     * Append a new line and the indentation in the buffer, if an indent is set
     */
    fun writeNewline() {
        indent?.let { indent ->
            buffer.append("\n")
            for (i in 0 until depth) {
                buffer.append(indent)
            }
        }
    }

    /**
     * Append a boolean value as char.
     * @param value boolean value to store in the buffer
     */
    fun writeBoolean(value: Boolean) {
        // Booleans are written as 1 or 0, never true or false.
        buffer.append(if (value) "1" else "0")
    }

    /**
     * Escape chars { and } with substitutive strings and control chars as \\u escapes.
     * @param value String value to escape characters
     */
    fun writeEscaped(value: String) {
        for (c in value) {
            when {
                '{' == c     -> buffer.append("#\$b1\$#")
                '}' == c     -> buffer.append("#\$b2\$#")
                c <= '\u001f' -> buffer.append("\\u%04x".format(c.code))
                else          -> buffer.append(c)
            }
        }
    }

    override fun toString(): String {
        return buffer.toString()
    }
}
