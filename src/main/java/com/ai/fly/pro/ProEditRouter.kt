package com.ai.fly.pro

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.ai.material.pro.ProVideoEditorAPI
import com.ai.material.pro.toProVideoOptions
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.EditRouter

/** The template editor's pro entry: opens the pro editor on the template and reads back its input state. */
class ProEditRouter : EditRouter {
    override fun startEdit(host: Fragment, options: VideoEditOptions, inputState: Bundle?, requestCode: Int) {
        ProVideoEditorAPI.startActivityForResult(host, options.toProVideoOptions(), inputState, requestCode)
    }

    override fun parseResult(resultCode: Int, data: Intent?): Bundle? =
        ProVideoEditorAPI.parseUserInputData(resultCode, data)
}
