/*
 * Holds the process-wide native face and segment handles from Venus2, with 0 meaning none. Each
 * init call creates its handle only while it is 0; otherwise it returns the existing handle and
 * ignores the new file list. Each destroy call releases a nonzero handle and resets it to 0.
 */
package com.dralavo.venus

import com.venus.Venus2

object VenusNativeHandles {
    // Face model
    var faceHandle = 0

    // Segment model
    var segmentHandle = 0


    fun initFace(modelFileList: Array<String?>): Int {
        if (faceHandle == 0) {
            // 初始化Face模型单例
            faceHandle = Venus2.createFace(modelFileList)
        }
        return faceHandle
    }

    fun initSegment(modelFileList: Array<String?>): Int {
        if (segmentHandle == 0) {
            segmentHandle = Venus2.createSegment(modelFileList)
        }
        return segmentHandle
    }

    fun destroyAll() {
        destroyFace()
        destroySegment()
    }

    fun destroyFace() {
        // 关闭Face模型单例并置为0
        if (faceHandle != 0) {
            Venus2.destroyFace(faceHandle)
            faceHandle = 0
        }
    }

    fun destroySegment() {
        // 关闭Segment模型单例并置为0
        if (segmentHandle != 0) {
            Venus2.destroySegment(segmentHandle)
            segmentHandle = 0
        }
    }
}
