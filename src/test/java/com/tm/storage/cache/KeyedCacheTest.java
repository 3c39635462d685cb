/*
 * Groups values through a KeyedCache with each kind of key and checks the resulting index. Cell
 * identities are grouped by CellKey, times by LongKey per clock hour, and package names by
 * PackageKey per package and hour. group wraps a key function in a Keyer, adds the values and
 * returns the map from key to values. The times assertion shows that values keep the order in
 * which they were added. The last assertion checks how a PackageKey is written into a JsonMessage.
 */
package com.tm.storage.cache;

import static org.junit.Assert.*;

import android.telephony.gsm.GsmCellLocation;

import com.tm.cell.TestPhone;
import com.tm.cell.identity.CellIdentityInfo;
import com.tm.cell.identity.GsmIdentityInfo;
import com.tm.json.JsonMessage;
import com.tm.monitoring.Monitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class KeyedCacheTest {

    static <T> HashMap<CacheKey, List<T>> group(Function<T, CacheKey> keyOf, List<T> values) {
        KeyedCache<T> cache = new KeyedCache<>(new KeyedCache.Keyer<T>() {
            @Override
            public CacheKey keyOf(T value) {
                return keyOf.apply(value);
            }

            @Override
            public KeySpec getSpec() {
                return KeySpec.CELL_NETWORK_TYPE;
            }
        });
        cache.addAll(values);
        return cache.getIndex();
    }

    @Test
    public void valuesAreGroupedByEachKeyType() throws Exception {
        // The phone is started before the identities are built, and the Monitor is stopped once
        // the cell part is done.
        TestPhone.start();
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(7, 99);
        CellIdentityInfo unknown = CellIdentityInfo.unknownIdentity();
        HashMap<CacheKey, List<CellIdentityInfo>> cells = group(CellKey::new,
                Arrays.asList(unknown, new GsmIdentityInfo(location, 262, 1), CellIdentityInfo.unknownIdentity(), null,
                        CellIdentityInfo.unknownIdentityFromLocation(location)));
        // equal identities (type and raw network type) share a group; null values are left out
        assertEquals(2, cells.size());
        // The three are the two unknownIdentity values and the one from location alone. It falls
        // in the unknown group despite its LAC and CID.
        assertEquals(3, cells.get(new CellKey(unknown)).size());
        assertEquals(1, cells.get(new CellKey(new GsmIdentityInfo(location, 262, 1))).size());
        Monitor.getInstance().stop();

        // hour is the value rounded down to a whole hour, that is, the value minus its remainder
        // by 3600000.
        long hour = 1_700_000_000_000L - 1_700_000_000_000L % 3_600_000L;
        HashMap<CacheKey, List<Long>> times = group(LongKey::new, Arrays.asList(hour, hour + 3_599_999L, hour + 3_600_000L));
        // hour and hour+3599999 lie in the same hour, so a key for any moment in it, here hour+1,
        // finds both. hour+3600000 starts the next group.
        assertEquals(Arrays.asList(hour, hour + 3_599_999L), times.get(new LongKey(hour + 1)));
        assertEquals(Arrays.asList(hour + 3_600_000L), times.get(new LongKey(hour + 3_600_000L)));

        // Every package is keyed at hour plus one minute. Lookups at hour and at hour+3599999
        // still hit the same group, while hour+3600000 misses.
        HashMap<CacheKey, List<String>> packages = group(p -> new PackageKey(p, hour + 60_000L),
                Arrays.asList("com.example", "com.example", "org.example"));
        assertEquals(2, packages.get(new PackageKey("com.example", hour)).size());
        assertEquals(1, packages.get(new PackageKey("org.example", hour + 3_599_999L)).size());
        assertNull(packages.get(new PackageKey("com.example", hour + 3_600_000L)));
        // 2023-11-14 22:00 UTC is hour 22 of day 318
        assertEquals("package{Y29tLmV4YW1wbGU=}doy{318}hod{22}",
                new JsonMessage().put("k", new PackageKey("com.example", hour)).toString().replaceAll("^k\\{(.*)}$", "$1"));
    }
}
