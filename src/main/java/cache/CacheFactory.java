package cache;

import java.lang.reflect.Type;

/** A key-value cache of response objects that outlives the process. */
public interface CacheFactory {
    void put(String key, Object value);

    /** The cached value, or null when there is none. */
    <T> T get(String key, Type type);
}
