/*
 * Cache key that identifies entries by cell identity alone. Equality and hashing delegate to
 * CellIdentityInfo, and keys with a null identity are equal to each other and hash to 0.
 */
package com.tm.storage.cache;

import com.tm.cell.identity.CellIdentityInfo;
import com.tm.json.JsonMessage;

public class CellKey implements CacheKey {

    public final int                hash;
    public final CellIdentityInfo   cellIdentity;

    public CellKey(CellIdentityInfo cellIdentity) {
        this.cellIdentity = cellIdentity;

        // The hash is computed once here, so it agrees with equals only while the identity's own
        // hashCode stays unchanged after construction.
        hash = computeHash();
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || CellKey.class != o.getClass()) return false;

        final CellKey other = (CellKey) o;

        if (cellIdentity != null ? !cellIdentity.equals(other.cellIdentity) : other.cellIdentity != null)
            return false;

        return true;
    }

    public final int computeHash() {
        return cellIdentity != null ? cellIdentity.hashCode() : 0;
    }

    /**
     * Writes an object into the {@link JsonMessage}
     *
     * @param message The message to fill with the contents of the object
     */
    @Override
    public void writeTo(JsonMessage message) {
        message.put("cellIdentity", cellIdentity);
    }
}
