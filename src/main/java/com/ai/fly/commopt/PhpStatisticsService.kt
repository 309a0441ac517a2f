package com.ai.fly.commopt

/** Statistics events reported to the PHP server. */
interface PhpStatisticsService {
    fun onEvent(eventId: String, params: Map<String, String>)
}
