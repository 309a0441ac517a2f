/*
 * Shares one EditTimeline per resource path through a reference count. register stores the
 * controller weakly with a count of one, acquire raises the count and returns the controller if it
 * is still reachable, and release lowers the count. When the last holder releases, release
 * destroys the controller and drops its entry. The map is a plain HashMap with no locking.
 */
package com.ai.material.videoeditor3.timeline

import java.lang.ref.WeakReference
import java.util.HashMap

object TimelineControllerCache {

    data class CacheItem(
        val timelineController: WeakReference<EditTimeline>,
        var count: Int,
    )

    /**
     * 以资源路径为键的引用计数缓存
     */
    private val controllers = HashMap<String, CacheItem>()


    fun hasController(resPath: String): Boolean {
        return controllers.contains(resPath) && controllers[resPath]?.timelineController?.get() != null
    }

    fun release(resPath: String) {
        // An entry whose controller has already been collected is left in the map untouched.
        if (hasController(resPath = resPath).not()) {
            return
        }
        controllers[resPath]?.let { cacheItem ->
            if (cacheItem.count == 1) {
                cacheItem.timelineController.get()?.destroy()
                controllers.remove(resPath)
            } else {
                cacheItem.count -= 1
            }
        }
    }

    fun register(resPath: String, controller: EditTimeline) {
        // Replaces any entry already under this path and resets its count to one.
        controllers[resPath] = CacheItem(
            timelineController = WeakReference(controller),
            count = 1
        )
    }

    fun acquire(resPath: String): EditTimeline? {
        return controllers[resPath]?.let { cacheItem ->
            cacheItem.count += 1
            return@let cacheItem.timelineController.get()
        }
    }
}
