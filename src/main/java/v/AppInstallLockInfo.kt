package v

/** The app a material asks the user to install before it unlocks: name, icon URL, dialog texts, store URL and package. */
class AppInstallLockInfo(
    val app: String?,
    val icon: String?,
    val title: String?,
    val desc: String?,
    val url: String?,
    val packageName: String?,
)
