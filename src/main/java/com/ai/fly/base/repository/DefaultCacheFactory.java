/*
 * Stores Serializable values with Java serialization, one file per key, in the object_cache folder
 * under the app's cache folder. get reads a value back and returns null when the file is missing
 * or cannot be read.
 */
package com.ai.fly.base.repository;

import android.app.Application;

import cache.CacheFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;

/** Caches Serializable values as serialized files in the app's cache folder. */
public class DefaultCacheFactory implements CacheFactory {
    private final File dir;

    public DefaultCacheFactory(Application application) {
        dir = new File(application.getCacheDir(), "object_cache");
    }

    @Override
    public synchronized void put(String key, Object value) {
        // Other values are not stored, so a later get for the key returns null.
        if (!(value instanceof Serializable)) return;
        // Creates the folder on first use; each write replaces the key's earlier file.
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)))) {
            out.writeObject(value);
        } catch (Exception ignored) {
            // a value that cannot be cached is fetched again next time
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key, Type type) {
        File f = file(key);
        if (!f.isFile()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return (T) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    private File file(String key) {
        // The file name is the key's hash in hex: key "a" (hash 97) maps to 61.bin.
        return new File(dir, Integer.toHexString(key.hashCode()) + ".bin");
    }
}
