package com.ai.fly.pro

import androidx.fragment.app.FragmentActivity
import com.ai.material.pro.IProCallback
import com.ai.material.pro.bean.ProMaterialPostParam
import com.ai.material.pro.post.ProEditResultActivity

/** The app's side of the pro editor: the made video goes to the pro result screen. */
class ProResultCallback : IProCallback {
    override fun gotoResultActivity(activity: FragmentActivity, param: ProMaterialPostParam) {
        ProEditResultActivity.launch(activity, param)
    }
}
