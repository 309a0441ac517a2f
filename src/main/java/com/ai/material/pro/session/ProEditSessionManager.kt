/*
 * Keeps a process-wide registry of open edit sessions keyed by Int IDs. openSession builds and
 * opens a ProEditSession and stores it only when open returns 0. getSession then finds it, and
 * closeSession takes it out of the map and closes it.
 */
package com.ai.material.pro.session

import com.ai.material.pro.bean.ProSessionConfig
import com.dralavo.log.Logger
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * 编辑Session管理
 */
object ProEditSessionManager {
    private const val TAG = "ProEditSessionManager"

    private val mSessionIdGenerator = AtomicInteger(1)
    private val mSessionMap = Collections.synchronizedMap(HashMap<Int, ProEditSession>())

    fun getSession(sessionId: Int): ProEditSession? {
        return mSessionMap[sessionId]
    }

    /**
     * Returns the new ID on success, or open's nonzero code otherwise. The first ID is 2 because
     * the counter starts at 1 and is incremented before use.
     */
    fun openSession(config: ProSessionConfig): Int {
        val sessionId = mSessionIdGenerator.incrementAndGet()
        val session = ProEditSession(sessionId, config.inputResourcePath)
        val openResult = session.open(config)
        if (openResult != 0) {
            Logger.d(TAG, "openSession failed. code = $openResult")
            return openResult
        }
        mSessionMap[sessionId] = session
        return sessionId
    }

    fun closeSession(sessionId: Int) {
        val mSession = mSessionMap.remove(sessionId)
        mSession?.close()
        Logger.d(TAG, "closeSession $sessionId")
    }
}
