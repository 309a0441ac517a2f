/*
 * Base for one editable input row: the constructor reserves two ids from a shared short counter
 * and builds the view through createView and initViews, then setters wire in the fragment,
 * InputBean, handler, listener, media picker and resource path. setFragment must come before
 * anything using the lifecycle scope, and setInputBean before anything reading the bean, since
 * both back lateinit fields. A value change runs the ComponentHandler on Dispatchers.IO in the
 * fragment's lifecycle scope, after notifying the listener.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope

import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.mediapicker.IMediaPicker
import com.yy.bi.videoeditor.pojo.InputBean

import java.io.Serializable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import saveme.SaveMeAPI

abstract class BaseInputComponent<T : Serializable>(context: Context, container: ViewGroup) : LifecycleObserver {

    /**
     * getContext, the context property and getString all use this application context rather than
     * the context passed in.
     */
    private var _appContext: Context = context.applicationContext

    private lateinit var _fragment: Fragment

    private lateinit var _inputBean: InputBean
    @JvmField
    var resourcePath: String? = null
    private lateinit var _mediaPicker: IMediaPicker

    /**
     * Kotlin runs this before firstId and secondId are initialized. Example: a seed of 31767 gives
     * 31767 + 1000 = 32767, which reaches Short.MAX_VALUE, so the seed restarts at 501; the sum is
     * an Int, so the check itself cannot wrap.
     */
    init {
        // Restart the id sequence before it can overflow the short range
        if (sIdSeed + 1000 >= Short.MAX_VALUE) {
            sIdSeed = 501
        }
    }

    /**
     * Each instance takes two consecutive values from the shared seed: a seed of 501 yields
     * firstId 501 and secondId 502 and leaves 503 for the next component.
     */
    @JvmField
    val firstId: Int = (sIdSeed++).toInt()
    @JvmField
    val secondId: Int = (sIdSeed++).toInt()

    private var inputHandler: ComponentHandler<out BaseInputComponent<*>>? = null
    @JvmField
    val rootView: View
    private var handleListener: InputHandlerListener? = null

    @JvmField
    var materialId: String? = null
    @JvmField
    var materialName: String? = null

    abstract fun createView(inflater: LayoutInflater, container: ViewGroup): View

    abstract fun initViews()

    abstract fun onBindInput(bean: InputBean)

    abstract fun updateView()

    /**
     * Override this when current component handle result
     */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    abstract fun onInterceptInput(showTips: Boolean): Boolean

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    open fun onResume() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    open fun onDestroy() {

    }

    /**
     * Moves this observer from the previous fragment's lifecycle to the new one, so onResume and
     * onDestroy follow only the latest fragment.
     */
    @CallSuper
    fun setFragment(fragment: Fragment) {
        if (this::_fragment.isInitialized) {
            this._fragment.lifecycle.removeObserver(this)
        }
        this._fragment = fragment
        fragment.lifecycle.addObserver(this)
    }

    /**
     * Stores the bean before onBindInput so the subclass can read it through getInputBean during
     * binding.
     */
    fun setInputBean(bean: InputBean) {
        this._inputBean = bean
        onBindInput(bean)
    }

    fun setInputHandler(inputHandler: ComponentHandler<out BaseInputComponent<*>>) {
        this.inputHandler = inputHandler
    }

    fun setInputResourcePath(inputResourcePath: String) {
        this.resourcePath = inputResourcePath
    }

    fun setExtras(materialId: String?, materialName: String?) {
        this.materialId = materialId
        this.materialName = materialName
    }

    fun setMediaPicker(mediaPicker: IMediaPicker) {
        this._mediaPicker = mediaPicker
    }

    fun setOnHandleListener(onHandleListener: InputHandlerListener) {
        this.handleListener = onHandleListener
    }

    /**
     * Does nothing unless both a handler and a listener are set. onStart fires on the calling
     * thread, then the handler's start runs on Dispatchers.IO with a fresh ModificationCollector;
     * propagateCancel is cleared here.
     */
    fun dispatchInputChangeEvent() {
        val handler = inputHandler
        val listener = handleListener
        if (handler != null && listener != null) {
            listener.onStart()
            handler.propagateCancel = false
            getLifecycleScope().launch(Dispatchers.IO) {
                (handler as ComponentHandler<BaseInputComponent<*>>).start(
                    this@BaseInputComponent,
                    listener,
                    ModificationCollector()
                )
            }
        }
    }

    fun getContext(): Context = _appContext

    // Property forms of the getters above, as subclasses and handlers read them
    @get:JvmName("inputBeanProperty") val inputBean: InputBean get() = _inputBean
    /**
     * JvmName renames each getter so these properties do not clash on the JVM with the explicit
     * getInputBean, getFragment and similar functions.
     */
    @get:JvmName("fragmentProperty") val fragment: Fragment get() = _fragment
    @get:JvmName("mediaPickerProperty") val mediaPicker: IMediaPicker get() = _mediaPicker
    @get:JvmName("lifecycleScopeProperty") val lifecycleScope: LifecycleCoroutineScope get() = getLifecycleScope()
    @get:JvmName("contextProperty") val context: Context get() = _appContext
    @get:JvmName("faceDetectionFlagsProperty") val faceDetectionFlags: List<Boolean> get() = getFaceDetectionFlags()

    fun getFragment(): Fragment = _fragment

    fun getFirstId(): Int = firstId

    fun getInputBean(): InputBean = _inputBean

    fun getResourcePath(): String? = resourcePath

    /**
     * Throws UninitializedPropertyAccessException if setFragment has not been called yet.
     */
    fun getLifecycleScope(): LifecycleCoroutineScope {
        return _fragment.lifecycleScope
    }

    fun getMaterialId(): String? {
        return materialId
    }

    fun getMaterialName(): String? {
        return materialName
    }

    fun getMediaPicker(): IMediaPicker {
        return _mediaPicker
    }

    /**
     * Gives one flag per multiPath entry when that list is non-empty, else one flag from the bean
     * itself; three entries give three flags, a null or empty list gives one.
     */
    fun getFaceDetectionFlags(): List<Boolean> {
        val arrays = ArrayList<Boolean>()
        val multiPath = getInputBean().multiPath
        if (multiPath != null && multiPath.size > 0) {
            multiPath.forEach {
                arrays.add(it.isNeedFaceDetection)
            }
            return arrays
        }
        arrays.add(getInputBean().isNeedFaceDetection)
        return arrays
    }

    fun getResAbsolutePath(relativePath: String): String? {
        return VideoEditOptions.getResAbsolutePath(getResourcePath(), relativePath)
    }

    fun getString(@StringRes res: Int, vararg formatArgs: Any): String {
        return _appContext.getString(res, *formatArgs)
    }

    fun getSecondId(): Int = secondId

    fun getRootView(): View = rootView

    /**
     * Runs inside the base constructor, so a subclass's createView and initViews execute before
     * that subclass's own property initializers.
     */
    init {
        rootView = createView(
            VeServices.getInstance().getLayoutInflater(context),
            container
        )
        initViews()
    }

    fun restoreState(bundle: Bundle) {
        SaveMeAPI.restore(this, bundle)
    }

    fun saveState(bundle: Bundle) {
        SaveMeAPI.save(this, bundle)
    }

    /**
     * Same flow as dispatchInputChangeEvent, differing only in setting propagateCancel to true.
     */
    fun reHandle() {
        val handler = inputHandler
        val listener = handleListener
        if (handler != null && listener != null) {
            listener.onStart()
            handler.propagateCancel = true
            getLifecycleScope().launch(Dispatchers.IO) {
                (handler as ComponentHandler<BaseInputComponent<*>>).start(
                    this@BaseInputComponent,
                    listener,
                    ModificationCollector()
                )
            }
        }
    }

    companion object {

        /**
         * Shared by every instance, so ids run in sequence across all components and repeat after
         * the seed restarts at 501.
         */
        private var sIdSeed: Short = 501

    }
}
