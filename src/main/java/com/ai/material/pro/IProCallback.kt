package com.ai.material.pro

import androidx.fragment.app.FragmentActivity
import com.ai.material.pro.bean.ProMaterialPostParam

/**
 * What the app does for the pro editor; the implementing class (given to ProVideoEditorAPI.init)
 * needs a public no-argument constructor.
 */
interface IProCallback {
    /** Shows the exported material's result screen. */
    fun gotoResultActivity(activity: FragmentActivity, param: ProMaterialPostParam)
}
