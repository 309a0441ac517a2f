package tv.athena.annotation

import kotlin.reflect.KClass

/** Marks a service implementation; its `<Interface>$$AxisBinder` builds it for Axis. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class ServiceRegister(val serviceInterface: KClass<*>)
