package com.ai.fly.material.home

/** EventBus events for the home tab's list. */
class MaterialHomeEvents {
    /** Puts the new user's first four materials (for the install's media source) at the top of the list. */
    class InsertTop4MaterialToListEvent(@JvmField val mediaSource: String)

    /** Offers one material (by id) through the floating window. */
    class ShowAdsMaterialByFloatWindowEvent(@JvmField val materialId: String?, @JvmField val mediaSource: String)
}
