package com.yy.mobile.util.taskexecutor.smartdns

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Runs the HTTP-DNS service's background lookups on a small shared pool. */
class GSLBDnsExecutor : Executor {
    override fun execute(command: Runnable) {
        pool.execute(command)
    }

    private companion object {
        val pool = Executors.newFixedThreadPool(2) { r -> Thread(r, "gslb-dns").apply { isDaemon = true } }
    }
}
