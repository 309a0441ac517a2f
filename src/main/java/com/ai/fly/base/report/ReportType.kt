package com.ai.fly.base.report

/** App events that ReportHelper sends to the server; the name is the event type. */
enum class ReportType {
    MaterialEditPageShow,
    MaterialMakeFailed,
}
