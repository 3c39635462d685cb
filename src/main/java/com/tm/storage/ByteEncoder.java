/*
 * Byte-level helpers for payloads and report fields. It offers a reversible XOR with a seeded key
 * stream, zlib inflation, hex text, packing a position into one long, and reading string arrays
 * out of JSON.
 */
package com.tm.storage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.Inflater;

public class ByteEncoder {

    /**
     * XORs the bytes in place with a key stream drawn from the key, so the same call restores them.
     */
    public static void transform(byte[] data, long key) {
        transformRange(data, 0, data.length, key);
    }

    public static void transformRange(byte[] data, int from, int to, long key) {
        // A Random seeded with the same key yields the same bytes, which makes the XOR undo
        // itself. Byte i of the range uses stream[i - from], so transformRange(d, 4, 8, k) applies
        // the same four stream bytes as transform on a 4-byte array with key k.
        final Random random = new Random(key);
        final byte[] stream = new byte[to - from];
        random.nextBytes(stream);
        for (int i = from; i < to; i++) {
            data[i] ^= stream[i - from];
        }
    }

    /**
     * Inflates zlib-compressed bytes.
     */
    public static byte[] decompress(byte[] data) throws Exception {
        final Inflater inflater = new Inflater();
        inflater.setInput(data);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        // A zero count while the inflater still needs input or a dictionary means the data ended
        // early; this throws instead of looping forever.
        while (!inflater.finished()) {
            final int count = inflater.inflate(buffer);
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new java.util.zip.DataFormatException("truncated data");
            }
            out.write(buffer, 0, count);
        }
        inflater.end();
        return out.toByteArray();
    }

    /**
     * Hex text of the bytes.
     */
    public static String encode(byte[] data) {
        final StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // b & 0xFF widens to 0..255, so byte -1 prints as "ff" and not "ffffffff"; each byte
            // gives exactly two characters.
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * A position in one long: latitude and longitude in steps of 1e-5 degrees, made positive
     * (+90, +180), in the high and the low 32 bits.
     */
    public static long encodeGeoCode(double lat, double lon) {
        // Example: lat 0, lon 0 gives 9000000 << 32 | 18000000. The largest longitude value, 360 *
        // 100000 = 36000000, fits in the low 32 bits.
        return Math.round((lat + 90) * 100000) << 32 | Math.round((lon + 180) * 100000);
    }

    /**
     * A JSON array of strings under the key, or defValue when the key holds none.
     */
    public static String[] getStringArray(JSONObject json, String key, String[] defValue) {
        // optJSONArray returns null both for a missing key and for a non-array value.
        final JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return defValue;
        }
        final String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            // Non-string elements come back as their text form, e.g. 5 as "5".
            result[i] = array.optString(i);
        }
        return result;
    }
}
