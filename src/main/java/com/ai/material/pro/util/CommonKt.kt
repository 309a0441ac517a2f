/*
 * Adds typed fragment lookups by id and by tag to FragmentManager.
 */
package com.ai.material.pro.util

import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager

inline fun <reified T> FragmentManager.findById(
    @IdRes id: Int
): T {
    // With reified T the cast is checked, so a missing fragment or one of another type throws,
    // unless T is nullable.
    return findFragmentById(id) as T
}

inline fun <reified T> FragmentManager.findByTag(
    tag: String?
): T? {
    return findFragmentByTag(tag) as? T
}
