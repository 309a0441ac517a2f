package com.yy.bi.videoeditor.component

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.mediapicker.IMediaPicker
import com.yy.bi.videoeditor.pojo.InputBean
import java.io.Serializable

/**
 * One input of a template in the input form: its view in [container], what the user selected
 * (stored in the bean's selectData as T) and the handler chain that writes it into the template.
 * Set the bean, resource path and fragment; the view is built when the fragment is set.
 */
abstract class BaseInputComponent<T : Serializable>(
    val appContext: Context,
    private val container: ViewGroup,
    val posInFormList: Int
) {
    lateinit var inputBean: InputBean
    private lateinit var hostFragment: Fragment
    val fragment: Fragment get() = hostFragment
    lateinit var iMediaPicker: IMediaPicker
    var inputResourcePath: String? = null
    var inputHandler: BaseInputHandler<*>? = null
    var inputCallback: InputCallback? = null
    @JvmField
    var materialId: String? = null
    @JvmField
    var materialName: String? = null

    /** The two request codes of this input's pick and crop screens, distinct per form position (a hosting form sets its own). */
    var pickRequestCode: Int = REQUEST_CODE_BASE + posInFormList * 2
    val cropRequestCode: Int get() = pickRequestCode + 1

    val host: Fragment get() = fragment
    val width: Int get() = inputBean.width
    val height: Int get() = inputBean.height

    abstract fun getView(): View?

    abstract fun inflateView(layoutInflater: LayoutInflater, container: ViewGroup)

    open fun bindData(bean: InputBean) {}

    open fun bindListeners(context: Context) {}

    /** True when the result was this input's. */
    open fun onPickResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    /** False when the user still has to fill this input; byPrompt shows why. */
    abstract fun validate(byPrompt: Boolean): Boolean

    /** Builds the view with the editor's theme, adds it to the form and binds the bean. */
    open fun setFragment(fragment: Fragment) {
        hostFragment = fragment
        inflateView(VeServices.getInstance().getLayoutInflater(appContext), container)
        getView()?.let { container.addView(it) }
        bindListeners(appContext)
        bindData(inputBean)
    }

    fun updateSelectData(data: T?) {
        inputBean.selectData = data
    }

    /** Set by a form that runs this input's chain itself (the template editor): called instead. */
    var onInputChanged: (() -> Unit)? = null

    /** Runs the handler chain on the current selection. */
    fun notifyInputChanged() {
        onInputChanged?.let { return it() }
        val handler = inputHandler ?: return
        inputCallback?.onStart()
        @Suppress("UNCHECKED_CAST")
        (handler as BaseInputHandler<BaseInputComponent<T>>).handle(this, inputCallback)
    }

    fun getTag(): String = "input_component_$posInFormList"

    companion object {
        private const val REQUEST_CODE_BASE = 600
    }
}
