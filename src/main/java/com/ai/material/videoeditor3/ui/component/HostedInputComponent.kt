package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.component.BaseInputHandler
import com.yy.bi.videoeditor.component.InputCallback
import com.yy.bi.videoeditor.pojo.InputBean
import java.io.Serializable
import com.yy.bi.videoeditor.component.BaseInputComponent as FormInputComponent

/**
 * Hosts one input of com.yy.bi.videoeditor.component (open_camera, sequence_frame) in the editor's
 * form: its view inside this root, its pick results, its check before make, and its handler chain
 * (set as [legacy]'s inputHandler) run like the form's own chains, with progress, retry and cancel.
 */
class HostedInputComponent<C : FormInputComponent<*>>(context: Context, container: ViewGroup, create: (ViewGroup) -> C) :
    BaseInputComponent<Serializable>(context, container) {

    val legacy: C = create(rootView as ViewGroup)

    init {
        setInputHandler(LegacyChain())
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        FrameLayout(container.context).apply { layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }

    override fun initViews() {}

    /** The factory sets fragment, path and picker before the bean, so the hosted input is built here. */
    override fun onBindInput(bean: InputBean) {
        legacy.inputBean = bean
        legacy.inputResourcePath = resourcePath
        legacy.iMediaPicker = mediaPicker
        // The form's ids are its request codes; the hosted input's own (600 + 2 x position) could be another input's.
        legacy.pickRequestCode = firstId
        legacy.onInputChanged = { dispatchInputChangeEvent() }
        legacy.setFragment(fragment)
    }

    override fun updateView() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = legacy.onPickResult(requestCode, resultCode, data)

    override fun onInterceptInput(showTips: Boolean) = legacy.validate(showTips)

    /** Runs the hosted input's chain; its end goes on like the end of one of the form's handlers. */
    private class LegacyChain : ComponentHandler<HostedInputComponent<*>>() {
        override fun execute(inputComponent: HostedInputComponent<*>, listener: InputHandlerListener, collector: ModificationCollector) {
            @Suppress("UNCHECKED_CAST")
            val chain = inputComponent.legacy.inputHandler as BaseInputHandler<FormInputComponent<*>>
            chain.handle(inputComponent.legacy, object : InputCallback {
                override fun onStart() {}
                override fun onComplete(component: FormInputComponent<*>?, handler: BaseInputHandler<*>?, success: Boolean) = finish()
                override fun onFail(component: FormInputComponent<*>?, error: VideoEditException) = listener.onError(inputComponent, error, null)
                override fun onProgress(percent: Int) = listener.onProgress(percent)
                override fun isCanceled() = listener.isCanceled()
                override fun onCancel() = listener.onCancel()
            })
        }
    }
}
