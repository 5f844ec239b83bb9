/*
 * Loads the whole map from the file once in the constructor and serves reads and writes from that
 * map. synchronize() rewrites the file with the whole map through Java serialization.
 */
package com.ea.nimble;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A component's key/value store, kept in one file. Changes stay in memory until synchronize()
 * writes them.
 */
public class Persistence {
    public enum Storage {
        CACHE
    }

    private final File file;
    private final HashMap<String, Serializable> values;

    /**
     * The cast is unchecked because readObject() returns Object.
     */
    @SuppressWarnings("unchecked")
    Persistence(File file) {
        this.file = file;
        HashMap<String, Serializable> stored = new HashMap<String, Serializable>();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                stored = (HashMap<String, Serializable>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                Log.Helper.LOGE(this, "Could not read %s: %s", file, e);
            }
        }
        // When the file is missing or cannot be read, the store starts empty, and the unreadable
        // case is logged.
        values = stored;
    }

    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    public Serializable getValue(String key) {
        return values.get(key);
    }

    public boolean getBoolValue(String key) {
        // Only a stored Boolean.TRUE gives true. A missing key, false, or a value of any other
        // type gives false.
        return Boolean.TRUE.equals(values.get(key));
    }

    public void setValue(String key, Serializable value) {
        values.put(key, value);
    }

    public void synchronize() {
        // Replaces the whole file. On an IOException the failure is logged and the values in
        // memory are kept.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(values);
        } catch (IOException e) {
            Log.Helper.LOGE(this, "Could not write %s: %s", file, e);
        }
    }
}
