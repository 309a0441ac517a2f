package bireport

/** A destination for BI events; the app's statistics service is one. */
interface BiReportService {
    fun onEvent(eventId: String, label: String, params: Map<String, String>?)
}
