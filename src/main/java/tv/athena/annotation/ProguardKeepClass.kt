package tv.athena.annotation

/** Marks a class that shrinking must keep. */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.BINARY)
annotation class ProguardKeepClass
