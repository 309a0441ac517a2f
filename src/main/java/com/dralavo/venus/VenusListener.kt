/*
 * Callbacks for a model type's success with resource paths, its failure or progress, and the valid
 * types.
 */
package com.dralavo.venus

interface VenusListener {

    fun onSingleVenusSuccess(venusType: String, resPaths: Array<String>?)

    fun onSingleVenusFail(venusType: String, e: Throwable?)

    fun onSingleVenusLoading(venusType: String, progress: Float)

    fun validModelTypeList(): Array<String>?
}
