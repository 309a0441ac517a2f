package event

import com.ai.fly.base.wup.VF.MomentWrap

/** Posted on the EventBus when the user published a moment. */
class MomentEvent(@JvmField val moment: MomentWrap)
