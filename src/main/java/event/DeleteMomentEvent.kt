package event

import com.ai.fly.base.wup.VF.MomentWrap

/** Posted on the EventBus when the user deleted a moment (success) or the delete failed. */
class DeleteMomentEvent(@JvmField val success: Boolean, @JvmField val moment: MomentWrap?)
