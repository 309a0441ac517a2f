package com.ai.fly.material.home

import androidx.fragment.app.Fragment

/** The home tab: its fragment; the list's server calls are on [MaterialHomeServiceImpl]. */
interface MaterialHomeService {
    val materialHomeFragment: Fragment?
}
