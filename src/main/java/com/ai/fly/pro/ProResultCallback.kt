package com.ai.fly.pro

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.ai.material.pro.IProCallback
import com.ai.material.pro.bean.ProMaterialPostParam

/** The app's side of the pro editor: the made video goes to the pro result screen. */
class ProResultCallback : IProCallback {
    override fun gotoResultActivity(activity: FragmentActivity, param: ProMaterialPostParam) {
        activity.startActivity(
            Intent().setClassName(activity, "com.ai.material.pro.post.ProEditResultActivity").putExtra("video_local_path", param)
        )
    }
}
