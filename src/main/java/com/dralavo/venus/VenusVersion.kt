package com.dralavo.venus

/**
 * A dotted model version compared segment by segment as numbers, so "2.10" > "2.9" and
 * "2" == "2.0". A null or empty version is 0.
 */
class VenusVersion(version: String?) : Comparable<VenusVersion> {
    private val parts: List<Int> =
        version?.split('.')?.map { it.trim().toIntOrNull() ?: 0 } ?: emptyList()

    override fun compareTo(other: VenusVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val c = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
