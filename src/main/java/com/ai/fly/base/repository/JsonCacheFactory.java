/*
 * Stores values as JSON with Gson, one file per key, in the json_cache folder under the app's
 * cache folder. get parses a value back into the type it is given, so generic types such as lists
 * keep their element type.
 */
package com.ai.fly.base.repository;

import android.app.Application;

import cache.CacheFactory;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Caches values as JSON files in the app's cache folder. */
public class JsonCacheFactory implements CacheFactory {
    private final Gson gson = new Gson();
    private final File dir;

    public JsonCacheFactory(Application application) {
        dir = new File(application.getCacheDir(), "json_cache");
    }

    @Override
    public synchronized void put(String key, Object value) {
        try {
            dir.mkdirs();
            // Any object Gson can serialize is stored, and the file is overwritten on each write.
            Files.write(file(key).toPath(), gson.toJson(value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // a value that cannot be cached is fetched again next time
        }
    }

    @Override
    public synchronized <T> T get(String key, Type type) {
        File f = file(key);
        if (!f.isFile()) return null;
        try {
            // An unreadable or malformed file gives null, the same as a missing one.
            return gson.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), type);
        } catch (Exception e) {
            return null;
        }
    }

    private File file(String key) {
        // Key "a" (hash 97) maps to 61.json.
        return new File(dir, Integer.toHexString(key.hashCode()) + ".json");
    }
}
