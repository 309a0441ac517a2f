/*
 * Sorts model beans by version, highest first.
 */
package com.dralavo.venus

import model.VenusModelBean
import java.util.Comparator

/**
 * 按 venusVersion 从高到低排序
 */
class VenusModelComparator : Comparator<VenusModelBean> {

    override fun compare(o1: VenusModelBean?, o2: VenusModelBean?): Int {
        val version1 = VenusVersion(o1?.venusVersion)
        val version2 = VenusVersion(o2?.venusVersion)
        // Reversed order: a greater version1 returns -1 and sorts first; a null bean gives
        // VenusVersion a null version.
        return if (version1 > version2) {
            -1
        } else if (version1 < version2) {
            1
        } else {
            0
        }
    }
}
