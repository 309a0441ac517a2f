package unlock

/**
 * Hears an ad unlock: onPause when the ad covers the app, onResume when the ad was watched and
 * the locked action may run.
 */
abstract class UnlockCallback {
    open fun onPause() {}
    open fun onResume() {}
}
