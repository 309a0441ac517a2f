package y

/** Something about the material [materialId] (its locks or purchase) changed. */
class MaterialEvent(@JvmField val materialId: String)
