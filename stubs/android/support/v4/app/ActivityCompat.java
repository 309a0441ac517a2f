// Stands in for the support library's ActivityCompat that arouter-api 1.5.2 starts activities through
// (a Gradle build's jetifier points it at androidx's; the static methods come from there).
package android.support.v4.app;

public class ActivityCompat extends androidx.core.app.ActivityCompat {
    protected ActivityCompat() {}
}
