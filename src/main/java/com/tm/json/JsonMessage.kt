package com.tm.json

import com.tm.storage.time.TimeFormatter
import java.util.LinkedList

/**
 * Utility for generating JSON.
 */
class JsonMessage {

    /**
     * A list of pairs rather than a map keeps insertion order and allows repeated keys, which the
     * collection overloads depend on.
     */
    private val entries = LinkedList<Pair<*, *>>()

    /**
     * Put a pair of key and string value to the json message.
     * @param key Key of the entry
     * @param value String value to put in the json message
     * @return This message
     */
    fun put(key: String, value: String?): JsonMessage {
        addPair(key, value)
        return this
    }

    /**
     * Put a pair of key and boolean value to the json message.
     * @param key Key of the entry
     * @param value Boolean value to put in the json message
     * @return This message
     */
    fun put(key: String, value: Boolean): JsonMessage {
        addPair(key, value)
        return this
    }

    /**
     * Put a pair of key and long value to the json message.
     * @param key Key of the entry
     * @param value Long value to put in the json message
     * @return This message
     */
    fun put(key: String, value: Long): JsonMessage {
        addPair(key, value)
        return this
    }

    /**
     * Put a pair of key and double value to the json message.
     * @param key Key of the entry
     * @param value Double value to put in the json message
     * @return This message
     */
    fun put(key: String, value: Double): JsonMessage {
        addPair(key, value)
        return this
    }

    /**
     * Put a pair of key and integer value to the json message.
     * @param key Key of the entry
     * @param value Integer value to put in the json message
     * @return This message
     */
    fun put(key: String, value: Int): JsonMessage {
        addPair(key, value)
        return this
    }

    /**
     * Put a pair of key and JsonMessage value to the json message.
     * @param key Key of the entry
     * @param value JsonMessage to put in the json message
     * @return This message
     */
    fun put(key: String, value: JsonMessage?): JsonMessage {
        addPair(key, value)
        return this
    }

    /**
     * Put a pair of key and a reportable value to the json message.
     * @param key Key of the entry
     * @param element Reportable value to put in the json message
     * @return This message
     */
    fun put(key: String, element: Reportable): JsonMessage {
        val message = JsonMessage()
        // The element is rendered at this moment, so later changes to it do not reach this
        // message.
        element.writeTo(message)
        addPair(key, message)
        return this
    }

    /**
     * Put a pair of key and a delimited list to the json message.
     * @param key Key of the entry
     * @param value DelimitedList to put in the json message
     * @return This message
     */
    fun put(key: String, value: DelimitedList): JsonMessage {
        addPair(key, value)
        return this
    }

    /**
     * Put every element of a collection to the json message, each under the same key.
     * @param elementKey Key used for every element
     * @param collection Reportable elements to put in the json message
     * @return This message
     */
    fun put(elementKey: String, collection: Collection<Reportable>?): JsonMessage {
        // A null collection adds nothing. Each element becomes its own entry under the same key,
        // so the key repeats once per element.
        if (collection != null) {
            for (element in collection) {
                put(elementKey, element)
            }
        }
        return this
    }

    /**
     * Put a nested JsonMessage holding the elements of a collection to the json message.
     * @param rootKey Key of the nested message
     * @param elementKey Key used for every element inside the nested message
     * @param collection List of Reportable value to put in the json message as a JsonMessage
     * @return This message
     */
    fun put(rootKey: String, elementKey: String, collection: Collection<Reportable>?): JsonMessage {
        // The nested message is always added, even for a null or empty collection, in which case
        // the root key holds an empty object.
        JsonMessage().apply {
            put(elementKey, collection)
        }.also {
            put(rootKey, it)
        }
        return this
    }

    /**
     * Put a nested JsonMessage built from the mapped elements of a collection to the json message.
     * @param rootKey Key of the nested message
     * @param collection Collection of X value to put in the json message as a JsonMessage
     * @param mapper JsonMapper mapper to get the map of objects from every element in the collection
     * @return This message
     */
    fun <X> putMapped(rootKey: String, collection: Collection<X>?, mapper: JsonMapper<X>): JsonMessage {
        val message = JsonMessage()
        if (collection != null) {
            for (element in collection) {
                // Entries from every mapped element are merged flat into one nested message. A key
                // produced by several elements appears several times.
                message.putAll(mapper.mapTo(element))
            }
        }
        put(rootKey, message)
        return this
    }

    /**
     * Put a pair of key and values delimited by "#" to the json message.
     * @param key Key of the entry
     * @param values Values to put in the json message
     * @return This message
     */
    fun putList(key: String, values: Collection<*>): JsonMessage {
        return putDelimited(key, "#", values)
    }

    /**
     * Put a pair of key and values delimited by separator to the json message.
     * @param key Key of the entry
     * @param delimiter String value to separate objects
     * @param values Values to put in the json message
     * @return This message
     */
    fun putDelimited(key: String, delimiter: String, values: Collection<*>): JsonMessage {
        val list = DelimitedList(delimiter)
        list.appendAll(values)
        addPair(key, list)
        return this
    }

    /**
     * Put a pair of key and formatted timestamp to the json message.
     * @param key Key of the entry
     * @param timestamp Timestamp value to put in the json message
     * @return This message
     */
    fun putDate(key: String, timestamp: Long): JsonMessage {
        // The timestamp is stored as formatted text, so it goes through string escaping on output.
        addPair(key, TimeFormatter.format(timestamp))
        return this
    }

    override fun toString(): String {
        var output = ""
        // Any failure yields an empty string, never a partial document.
        try {
            val jsonStringer = JsonStringer()
            writeTo(jsonStringer)
            output = jsonStringer.toString()
        } catch (e: Exception) {
            // leave a blank message to be returned if something goes wrong
        }
        return output
    }

    /**
     * The output is not standard JSON. Each key is followed by its value in braces, with no quotes
     * or commas, so put("a", 1).put("b", true) renders as a{1}b{1}.
     */
    internal fun writeTo(stringer: JsonStringer) {
        // similar to JsonObject.toString(), iterate over all added entries
        for (entry in entries) {
            // append the key, and
            stringer.append(entry.first as String)
            // the generated value part (if it is (another) JsonMessage, iteration continues here)
            stringer.writeValue(entry.second)
        }
    }

    private fun addPair(key: String, value: Any?) {
        entries.add(key to value)
    }

    private fun addAllPairs(list: List<Pair<*, *>>) {
        entries.addAll(list)
    }

    /**
     * Put all entries of another JsonMessage in the json message.
     * @param element JsonMessage object whose entries are added
     * @return This message
     */
    fun putAll(element: JsonMessage): JsonMessage {
        // The entries are appended after the existing ones. Nested JsonMessage values are shared
        // by reference, not copied.
        addAllPairs(element.entries)
        return this
    }

    /**
     * At output this list is written through toString and escaped like any other string.
     */
    class DelimitedList(private val delimiter: String = "#") {

        private val buffer = StringBuilder()

        fun append(value: Any?): DelimitedList {
            // Booleans become "1" or "0" to match writeBoolean. With "#", the values [true, 3,
            // null] give "1#3#null".
            val transformed = if (value is Boolean) {
                if (value) "1" else "0"
            } else value
            // The delimiter goes only between values, so an empty collection gives "".
            if (buffer.isNotEmpty()) buffer.append(delimiter)
            buffer.append(transformed)
            return this
        }

        fun appendAll(elements: Collection<*>): DelimitedList {
            for (element in elements) {
                append(element)
            }
            return this
        }

        override fun toString(): String = buffer.toString()
    }
}
