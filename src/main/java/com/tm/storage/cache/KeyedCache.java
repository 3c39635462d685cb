package com.tm.storage.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An index from keys to the values stored under them.
 *
 * @param <T> Type of the value stored in the cache
 */
public class KeyedCache<T> {

    public final Keyer<T> keyer;
    /**
     * Each key maps to its values in insertion order. Equal values are kept as separate entries.
     */
    public final HashMap<CacheKey, List<T>> index = new HashMap<>();

    /**
     * Keyer extracts the keys from the generic type of the stored values
     *
     * @param <T> The type of the values the keys are extracted from
     */
    public interface Keyer<T> {

        /**
         * Create the key for the value stored in the cache
         *
         * @param value The value of the cache
         * @return The newly created key of the value
         */
        CacheKey keyOf(T value);

        /**
         * The KeySpec of the keys created by this keyer
         *
         * @return The key specification in order to find the appropriate values for a key spec
         */
        KeySpec getSpec();

    }

    /**
     * Create a new Cache, using the specified {@code keyer}
     *
     * @param keyer The keyer to use for creating the Keys of a value
     */
    public KeyedCache(Keyer<T> keyer) {
        this.keyer = keyer;
    }

    /**
     * Add all elements from the {@code collection}
     *
     * @param collection The elements to add to the cache
     */
    public void addAll(List<T> collection) {
        // Null elements are skipped by add. A null list throws NullPointerException in the loop.
        for (T value : collection) {
            add(value);
        }
    }

    /**
     * Add the value. Uses the keyer to find the corresponding keys for the value
     *
     * @param value The value to add
     */
    public void add(T value) {
        // Null values are dropped silently, so the keyer never receives null.
        if (null == value) {
            return;
        }

        // Values whose keys are equal by equals and hashCode share one list.
        final CacheKey key = keyer.keyOf(value);

        List<T> list;
        if (index.containsKey(key)) {
            list = index.get(key);
        } else {
            list = new ArrayList<>();
        }
        list.add(value);
        // For an existing key this re-puts the same list. For a new key it is what registers the
        // list.
        index.put(key, list);
    }

    /**
     * The value in the cache available for a key
     *
     * @return The Index of the cache, pointing from the key to the values
     */
    public HashMap<CacheKey, List<T>> getIndex() {
        // This is the live map, so changes made through it change the cache.
        return index;
    }

    /**
     * The keyer used to create the keys of the cache entries.
     *
     * @return The keyer of the cache
     */
    public Keyer<T> getKeyer() {
        return keyer;
    }
}
