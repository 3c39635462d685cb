package com.tm.storage.cache;

import com.tm.json.JsonMessage;
import com.tm.storage.time.TimeFormatter;

/**
 * Cache key wrapping a time value, reduced by {@link TimeFormatter#toTimeBucket(long)}.
 */
public class LongKey implements CacheKey {

    /**
     * Holds the bucketed time, not the raw time. It must not change while the key is used in a
     * map.
     */
    public long value;

    /**
     * Wraps the reduced time value in an object. The value is accessible afterwards by
     * {@link #getValue()}
     *
     * @param time The time value to wrap
     */
    public LongKey(long time) {
        // All times in the same bucket give equal keys.
        value = TimeFormatter.toTimeBucket(time);
    }

    /**
     * The value of this key
     *
     * @return The time value of this key
     */
    public long getValue() {
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, the same scheme as Long.hashCode.
        return (int) (this.value ^ (this.value >>> 32));
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || LongKey.class != o.getClass()) return false;

        LongKey that = (LongKey) o;

        return value == that.value;
    }

    /** Writes nothing. */
    @Override
    public void writeTo(JsonMessage message) {
    }
}
