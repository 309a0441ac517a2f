// Seen by kapt only: arouter-compiler 1.5.2 looks this support-library type up by name (a Gradle build's jetifier
// rewrites it to androidx); the app never compiles or loads it.
package android.support.v4.app;

public class Fragment {}
