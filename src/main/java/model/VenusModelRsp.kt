/*
 * Holds the model list response: a status code and, per model type, the packs offered for it.
 */
package model

/** The PHP model list: every model pack on offer, listed under its type. */
class VenusModelRsp(var code: Int = 0, var data: Data? = null) {
    /**
     * Each list matches one name in VenusTypeConfig.venusTypes, and each defaults to null, so a
     * type absent from the data reads as null rather than as an empty list.
     */
    class Data(
        var clothes: MutableList<VenusModelBean>? = null,
        var hair: MutableList<VenusModelBean>? = null,
        var head: MutableList<VenusModelBean>? = null,
        var headV2: MutableList<VenusModelBean>? = null,
        var sky: MutableList<VenusModelBean>? = null,
        var segment: MutableList<VenusModelBean>? = null,
        var venus: MutableList<VenusModelBean>? = null,
        var venusV2: MutableList<VenusModelBean>? = null,
        var segmentVideo: MutableList<VenusModelBean>? = null,
        var catDog: MutableList<VenusModelBean>? = null,
        var comic: MutableList<VenusModelBean>? = null,
        var cartoon: MutableList<VenusModelBean>? = null
    )
}
