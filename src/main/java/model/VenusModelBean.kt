package model

/**
 * One Venus model pack as the model list gives it: its type, version, zip (name and url) and the
 * files the zip holds. state: 0/2 needs download, 1 downloading, 3 zip downloaded, 4 unzipping,
 * 5 unzip failed, 6 files ready.
 */
class VenusModelBean(
    var fileList: List<String> = emptyList(),
    var venusType: String = "",
    var venusName: String? = null,
    var zipFileName: String = "",
    var venusVersion: String = ""
) {
    var url: String = ""
    var state: Int = 0
    var progress: Float = 0f

    // The service and the model list read venusType and venusVersion under these names.
    var type: String
        get() = venusType
        set(value) { venusType = value }
    var version: String
        get() = venusVersion
        set(value) { venusVersion = value }

    override fun toString() =
        "VenusModelBean(type=$venusType, version=$venusVersion, zip=$zipFileName, url=$url, state=$state, progress=$progress, files=$fileList)"
}
