package y

/** The submit text of the material [materialId] (or of its watermark pay item) changed. */
class SubmitTextEvent(@JvmField val materialId: String)
