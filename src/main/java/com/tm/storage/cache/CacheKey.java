package com.tm.storage.cache;

import com.tm.json.Reportable;

/**
 * A key of a {@link KeyedCache}: equal keys (equals and hashCode) group their values, and a key
 * writes itself into a report.
 */
public interface CacheKey extends Reportable {
}
