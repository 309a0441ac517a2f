package com.ai.fly.testing

import com.dralavo.venus.VenusResourceService
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import tv.athena.core.axis.Axis

/**
 * Gives a test that starts the home screen (which loads the face model) a model service of its own, and drops it after the
 * test: the registry keeps one service per test JVM, so the models an earlier test loaded, and the model records of that
 * test's database, would otherwise carry over into the next test. The next user gets a new service, as in a new process.
 */
class FreshVenusService : ExternalResource() {
    @Suppress("UNCHECKED_CAST")
    private val services = Axis::class.java.getDeclaredField("services").apply { isAccessible = true }.get(null) as MutableMap<Class<*>, Any>

    override fun before() {
        services.remove(VenusResourceService::class.java)
        Axis.getService(VenusResourceService::class.java)!!.init(RuntimeEnvironment.getApplication())
    }

    override fun after() {
        (services.remove(VenusResourceService::class.java) as VenusResourceService?)?.onDestroy()
    }
}
