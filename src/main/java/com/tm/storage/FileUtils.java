/*
 * Reads, appends and takes files in the app's files directory, and frames byte records so several
 * can be appended to one file and split apart later. A writer builds records with buildRecord and
 * appends them; a reader takes the file and groups the data with parseRecords. I/O failures are
 * logged through Monitor and turn into null or a skipped write instead of exceptions.
 */
package com.tm.storage;

import android.content.Context;

import com.tm.monitoring.Monitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Files in the app's private storage. A record is [uid length][uid][data length][data], lengths
 * as 4-byte big-endian ints.
 */
public class FileUtils {

    public static byte[] readBytes(InputStream in) {
        // The try-with-resources closes the caller's stream, on success or on failure.
        try (InputStream input = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (Exception e) {
            Monitor.logException(e);
            return null;
        }
    }

    public static byte[] readFile(Context context, String name) {
        final File file = new File(context.getFilesDir(), name);
        try {
            // A missing file gives null without an exception, while an empty file gives an empty
            // array.
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (Exception e) {
            Monitor.logException(e);
            return null;
        }
    }

    public static void appendToFile(byte[] data, String name) {
        // Append mode adds after existing content and creates the file when it is missing.
        try (FileOutputStream out = new FileOutputStream(new File(Monitor.getContext().getFilesDir(), name), true)) {
            out.write(data);
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    /**
     * Reads and deletes the file; null when there is none.
     */
    public static byte[] takeFile(String name) {
        final byte[] data = readFile(Monitor.getContext(), name);
        new File(Monitor.getContext().getFilesDir(), name).delete();
        return data;
    }

    public static byte[] buildRecord(byte[] uid, byte[] data) {
        // The 8 bytes are the two length ints, big-endian by ByteBuffer default. Example: a 3-byte
        // uid with 5 bytes of data gives 16 bytes: 00000003, the uid, 00000005, the data.
        return ByteBuffer.allocate(8 + uid.length + data.length)
                .putInt(uid.length).put(uid).putInt(data.length).put(data).array();
    }

    /**
     * The data of all records, joined per uid.
     */
    public static HashMap<String, ByteArrayOutputStream> parseRecords(byte[] payload) {
        final HashMap<String, ByteArrayOutputStream> records = new HashMap<>();
        final ByteBuffer buffer = ByteBuffer.wrap(payload);
        // Truncated or garbled input, such as a length larger than what remains, throws out of the
        // method and returns no partial map.
        while (buffer.remaining() >= 4) {
            final byte[] uid = new byte[buffer.getInt()];
            buffer.get(uid);
            final byte[] data = new byte[buffer.getInt()];
            buffer.get(data);
            // Records with the same uid are joined in file order: "a" with "xy", then "a" with
            // "z", gives "a" → "xyz".
            final String key = new String(uid);
            if (!records.containsKey(key)) {
                records.put(key, new ByteArrayOutputStream());
            }
            records.get(key).write(data, 0, data.length);
        }
        return records;
    }
}
