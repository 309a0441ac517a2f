/*
 * Turns a template's input descriptions into configured form components. createComponents walks
 * the beans in order and calls create, which picks the component class from the type and attaches
 * its handler chain; the loop then gives each built component the same fragment, resource path,
 * media picker and listener, sets its bean, and offers the preset to the first. The private
 * withServerApi extension is how six branches append the server API step.
 */
package componentfactory

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.ai.material.videoeditor3.ui.component.BaseInputComponent
import com.ai.material.videoeditor3.ui.component.ComponentHandler
import com.ai.material.videoeditor3.ui.component.HostedInputComponent
import com.ai.material.videoeditor3.ui.component.InputEffectComponent
import com.ai.material.videoeditor3.ui.component.InputEffectHandler
import com.ai.material.videoeditor3.ui.component.InputHandlerListener
import com.ai.material.videoeditor3.ui.component.InputImageCellComponent
import com.ai.material.videoeditor3.ui.component.InputImageComponent
import com.ai.material.videoeditor3.ui.component.InputImageHandler
import com.ai.material.videoeditor3.ui.component.InputLyricStringCellComponent
import com.ai.material.videoeditor3.ui.component.InputLyricStringComponent
import com.ai.material.videoeditor3.ui.component.InputLyricStringHandler
import com.ai.material.videoeditor3.ui.component.InputMultiImageCellComponent
import com.ai.material.videoeditor3.ui.component.InputMultiImageComponent
import com.ai.material.videoeditor3.ui.component.InputMultiImageHandler
import com.ai.material.videoeditor3.ui.component.InputMultiVideoCellComponent
import com.ai.material.videoeditor3.ui.component.InputMultiVideoComponent
import com.ai.material.videoeditor3.ui.component.InputMultiVideoHandler
import com.ai.material.videoeditor3.ui.component.InputMusicCellComponent
import com.ai.material.videoeditor3.ui.component.InputMusicComponent
import com.ai.material.videoeditor3.ui.component.InputMusicHandler
import com.ai.material.videoeditor3.ui.component.InputServerAPIHandler
import com.ai.material.videoeditor3.ui.component.InputServerImageHandler
import com.ai.material.videoeditor3.ui.component.InputStringCellComponent
import com.ai.material.videoeditor3.ui.component.InputStringComponent
import com.ai.material.videoeditor3.ui.component.InputStringHandler
import com.ai.material.videoeditor3.ui.component.InputVideoExCellComponent
import com.ai.material.videoeditor3.ui.component.InputVideoExComponent
import com.ai.material.videoeditor3.ui.component.InputVideoExHandler
import com.dralavo.log.Logger
import com.yy.bi.videoeditor.bean.PresetInputData
import com.yy.bi.videoeditor.component.InputFrameComponent
import com.yy.bi.videoeditor.component.InputFrameHandler
import com.yy.bi.videoeditor.component.InputOpenCameraComponent
import com.yy.bi.videoeditor.component.InputOpenCameraHandler
import com.yy.bi.videoeditor.component.InputServerHandler
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.mediapicker.IMediaPicker
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.VideoInputBean
import tv.athena.core.axis.Axis

/**
 * Builds one input component per InputBean from its type, with its handler chain: the type's own
 * handler, then (except for effects) the server AI step. Layout mode 1 gives the compact cell
 * variants. The camera and sequence-frame inputs (com.yy.bi.videoeditor.component) are hosted in
 * the form with their own chains, as inputui.InputUiParser chains them. Unknown types are reported
 * and skipped.
 */
class InputComponentFactory(private val fragment: Fragment, private val context: Context) {

    /**
     * Any layoutMode but 1 builds the full-size components; the list keeps bean order but holds
     * only created components, so its indices can differ from the beans'.
     */
    fun createComponents(
        beans: List<InputBean>,
        container: ViewGroup,
        resPath: String,
        listener: InputHandlerListener,
        preset: PresetInputData?,
        videoInputBean: VideoInputBean,
        layoutMode: Int
    ): List<BaseInputComponent<*>> {
        // Null when no picker service is registered; components then get no picker.
        val picker = Axis.getService(IMediaPicker::class.java)
        val result = ArrayList<BaseInputComponent<*>>()
        beans.forEachIndexed { i, bean ->
            val component = create(bean.type, container, resPath, videoInputBean, layoutMode == 1)
            // Logged and reported, not thrown, so one unknown type leaves the rest of the form
            // intact; when it is the first bean the preset is dropped, not passed to the next one.
            if (component == null) {
                Logger.w(TAG, "unsupported input type ${bean.type}")
                VeServices.getInstance().getExceptionReporter()
                    .report(Exception("createComponents: unsupported type ${bean.type}"))
                return@forEachIndexed
            }
            component.setFragment(fragment)
            component.setInputResourcePath(resPath)
            picker?.let { component.setMediaPicker(it) }
            component.setOnHandleListener(listener)
            component.setInputBean(bean)
            // Preset data only fills the first input
            if (i == 0 && preset != null) applyPreset(component, preset.data)
            result.add(component)
        }
        return result
    }

    /**
     * Matching is on the lowercased type, so "Image" and "IMAGE" take the image branch; a null
     * type reaches else and gives null. The effect and hosted types ignore cell.
     */
    private fun create(
        type: String?, container: ViewGroup, resPath: String, videoInputBean: VideoInputBean, cell: Boolean
    ): BaseInputComponent<*>? = when (type?.lowercase()) {
        "string" -> (if (cell) InputStringCellComponent(context, container) else InputStringComponent(context, container)).apply {
            // withServerApi appends the server API step and returns the string handler itself, so
            // the component holds the head of its chain.
            setInputHandler(InputStringHandler(context, resPath).withServerApi(resPath))
        }
        "lyric" -> (if (cell) InputLyricStringCellComponent(context, container) else InputLyricStringComponent(context, container)).apply {
            setInputHandler(InputLyricStringHandler(context, resPath).withServerApi(resPath))
        }
        "image", "segmentimage", "headsegmentimage", "catdogsegment" ->
            (if (cell) InputImageCellComponent(context, container) else InputImageComponent(context, container)).apply {
                // The four image types share this component and a three-step chain: local image,
                // server image, then server API; the last is added only if the first then returns
                // non-null.
                val handler = InputImageHandler(context, resPath)
                handler.then(InputServerImageHandler(context, resPath))?.then(InputServerAPIHandler(context, resPath))
                setInputHandler(handler)
            }
        "multi_image" -> (if (cell) InputMultiImageCellComponent(context, container) else InputMultiImageComponent(context, container)).apply {
            setInputHandler(InputMultiImageHandler(context, resPath).withServerApi(resPath))
        }
        "multi_video" -> (if (cell) InputMultiVideoCellComponent(context, container) else InputMultiVideoComponent(context, container)).apply {
            setInputHandler(InputMultiVideoHandler(context, resPath).withServerApi(resPath))
        }
        "effect" -> InputEffectComponent(context, container).apply {
            // No server API step here; every effect component built in one call gets the same
            // videoInputBean.
            setInputHandler(InputEffectHandler(context, resPath).also { it.videoInputBean = videoInputBean })
        }
        "music" -> (if (cell) InputMusicCellComponent(context, container) else InputMusicComponent(context, container)).apply {
            setInputHandler(InputMusicHandler(context, resPath).withServerApi(resPath))
        }
        "video" -> (if (cell) InputVideoExCellComponent(context, container) else InputVideoExComponent(context, container)).apply {
            setInputHandler(InputVideoExHandler(context, resPath).withServerApi(resPath))
        }
        "open_camera" -> HostedInputComponent(context, container) { InputOpenCameraComponent(context, it, 0) }.apply {
            // The lambda builds the wrapped component inside the container it is handed; its chain
            // is set on that wrapped component through legacy and linked with setNext rather than
            // then.
            legacy.inputHandler = InputOpenCameraHandler(context, resPath).apply { setNext(InputServerHandler<InputOpenCameraComponent>(context, resPath)) }
        }
        "sequence_frame" -> HostedInputComponent(context, container) { InputFrameComponent(context, it, 0) }.apply {
            legacy.inputHandler = InputFrameHandler(context, resPath).apply { setNext(InputServerHandler<InputFrameComponent>(context, resPath)) }
        }
        else -> null
    }

    /**
     * What then returns is ignored, so the caller always gets the receiver back as the chain head.
     */
    private fun <T : BaseInputComponent<*>> ComponentHandler<T>.withServerApi(resPath: String): ComponentHandler<T> {
        then(InputServerAPIHandler(context, resPath))
        return this
    }

    /**
     * Only the string, image and video component classes take a preset; every other component
     * ignores it, and null data is passed on as is.
     */
    private fun applyPreset(component: BaseInputComponent<*>, data: String?) {
        when (component) {
            is InputStringComponent -> component.setPendingValue(data)
            is InputImageComponent -> component.setPendingImagePath(data)
            is InputVideoExComponent -> component.setPendingPath(data)
        }
    }

    companion object {
        private const val TAG = "InputComponentFactory"
    }
}
