package tv.athena.core.axis

/** Builds the one instance of a service; generated as `<Interface>$$AxisBinder` beside the interface. */
interface AxisProvider<T> {
    fun buildAxisPoint(clazz: Class<T>): T
}
