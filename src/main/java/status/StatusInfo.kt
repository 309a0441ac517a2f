package status

import com.ai.fly.base.wup.VF.MomentWrap

/** A status video the server offers: the moment it shows and whether it is pinned to the top. */
class StatusInfo(@JvmField val moment: MomentWrap, @JvmField val isTop: Boolean)
