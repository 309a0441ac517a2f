/*
 * Keeps one shared instance per service interface, building it on first request by creating the
 * interface's binder through reflection and asking it for the service; the result is cached in a
 * process-wide map.
 */
package tv.athena.core.axis

import java.util.concurrent.ConcurrentHashMap

/**
 * The service registry: `getService(Interface)` builds the service once through its
 * `<Interface>$$AxisBinder` and hands back that instance; an unknown service gives null.
 */
class Axis {
    companion object {
        private val services = ConcurrentHashMap<Class<*>, Any>()

        @JvmStatic
        fun <T> getService(clazz: Class<T>): T? {
            // Fast path without locking once the service is cached.
            services[clazz]?.let {
                @Suppress("UNCHECKED_CAST")
                return it as T
            }
            // Checks again under the lock so that two threads racing on first use build only one
            // instance.
            synchronized(services) {
                services[clazz]?.let {
                    @Suppress("UNCHECKED_CAST")
                    return it as T
                }
                val binder = try {
                    Class.forName(clazz.name + "\$\$AxisBinder")
                } catch (e: ClassNotFoundException) {
                    // With no binder class nothing is cached, so every later call repeats the
                    // lookup.
                    return null
                }
                @Suppress("UNCHECKED_CAST")
                val provider = binder.getDeclaredConstructor().newInstance() as AxisProvider<T>
                // A null from the binder also returns null without caching.
                val service = provider.buildAxisPoint(clazz) ?: return null
                services[clazz] = service
                return service
            }
        }
    }
}
