package com.ai.fly.base

import androidx.fragment.app.Fragment

/** The base of the app's fragments, such as the home screen's tab pages. */
open class BaseFragment : Fragment()
