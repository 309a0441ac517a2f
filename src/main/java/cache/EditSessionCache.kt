package cache

import java.util.concurrent.ConcurrentHashMap

/** Values kept while one material is being edited; the edit screen clears them when it closes. */
object EditSessionCache {
    private val values = ConcurrentHashMap<String, Any>()

    fun clear() = values.clear()
}
