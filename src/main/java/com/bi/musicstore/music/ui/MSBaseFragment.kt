package com.bi.musicstore.music.ui

import androidx.fragment.app.Fragment

/** Base of the music store's pages. */
open class MSBaseFragment : Fragment()
