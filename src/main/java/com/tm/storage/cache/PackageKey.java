/*
 * Cache key that groups values by package and by hour of a particular day. Two keys are equal when
 * package name, day of year and hour of day all match, and the hash is precomputed from the same
 * three fields. writeTo reports the package Base64-encoded, along with the day and hour.
 */
package com.tm.storage.cache;

import android.util.Base64;

import com.tm.json.JsonMessage;
import com.tm.monitoring.Monitor;
import com.tm.storage.time.TimeFormatter;

import java.io.UnsupportedEncodingException;

public class PackageKey implements CacheKey {

    public final String packageName;

    public final int    dayOfYear;

    public final int    hourOfDay;

    public final int    hash;

    public PackageKey(String packageName, long time) {
        // A null name is replaced by "unknown", so packageName is never null afterwards and
        // writeTo can call getBytes on it.
        this.packageName = packageName != null ? packageName : "unknown";

        dayOfYear = TimeFormatter.getDayOfYear(time);
        hourOfDay = TimeFormatter.getHourOfDay(time);

        hash = computeHash();
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final PackageKey other = (PackageKey) o;

        if (dayOfYear != other.dayOfYear) return false;
        if (hourOfDay != other.hourOfDay) return false;
        if (packageName != null ? !packageName.equals(other.packageName) : other.packageName != null)
            return false;

        return true;
    }

    /**
     * Uses the usual 31-multiplier combination. For example, name "a" (hashCode 97), day 5 and
     * hour 3 give 97*31+5 = 3012, then 3012*31+3 = 93375.
     */
    public final int computeHash() {
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + dayOfYear;
        result = 31 * result + hourOfDay;
        return result;
    }

    /**
     * Writes an object into the {@link JsonMessage}
     *
     * @param message The message to fill with the contents of the object
     */
    @Override
    public void writeTo(JsonMessage message) {
        String encodedName = "";
        try {
            // NO_WRAP keeps the encoded name on one line. If UTF-8 is unsupported, the exception
            // is logged and an empty string is sent.
            encodedName = Base64.encodeToString(packageName.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Monitor.logException(e);
        }
        message.put("package", encodedName);
        message.put("doy", dayOfYear);
        message.put("hod", hourOfDay);
    }

}
