/*
 * Turns a list of InputBean descriptions into configured input UI components. parseInputs walks
 * the beans in order and passes each bean's type and list position to createInputComponent. That
 * method picks a component class by a case-insensitive type match and attaches a linked chain of
 * input handlers, all built on the same resource path. parseInputs may then fill the first
 * component through applyPresetData, and it gives every component the shared resource path,
 * callback, fragment, config and component service. The parser's context goes into every component
 * and handler it builds.
 */
package inputui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.yy.bi.videoeditor.bean.PresetInputData;
import com.yy.bi.videoeditor.component.BaseInputComponent;
import com.yy.bi.videoeditor.component.BaseInputHandler;
import com.yy.bi.videoeditor.component.InputEffectComponent;
import com.yy.bi.videoeditor.component.InputFrameComponent;
import com.yy.bi.videoeditor.component.InputImageComponent;
import com.yy.bi.videoeditor.component.InputLyricStringComponent;
import com.yy.bi.videoeditor.component.InputMultiImageComponent;
import com.yy.bi.videoeditor.component.InputMultiVideoComponent;
import com.yy.bi.videoeditor.component.InputMusicComponent;
import com.yy.bi.videoeditor.component.InputOpenCameraComponent;
import com.yy.bi.videoeditor.component.InputSegmentImageComponent;
import com.yy.bi.videoeditor.component.InputSmartVideoComponent;
import com.yy.bi.videoeditor.component.InputStringComponent;
import com.yy.bi.videoeditor.component.InputVideoExComponent;
import com.yy.bi.videoeditor.component.MultiVideoInputProvider;
import com.yy.bi.videoeditor.component.EffectInputProvider;
import com.yy.bi.videoeditor.component.InputFrameHandler;
import com.yy.bi.videoeditor.component.SmartVideoInputProvider;
import com.yy.bi.videoeditor.component.MusicInputProvider;
import com.yy.bi.videoeditor.component.InputOpenCameraHandler;
import com.yy.bi.videoeditor.component.StringInputProvider;
import com.yy.bi.videoeditor.component.ImageInputProvider;
import com.yy.bi.videoeditor.component.StringInputDecorator;
import com.yy.bi.videoeditor.component.LyricInputProvider;
import com.yy.bi.videoeditor.component.InputServerHandler;
import com.yy.bi.videoeditor.component.InputServerImageHandler;
import com.yy.bi.videoeditor.component.InputVideoExHandler;
import com.yy.bi.videoeditor.component.InputCallback;
import com.yy.bi.videoeditor.component.InputMultiImageHandler;
import com.yy.bi.videoeditor.interfaces.VeServices;
import com.yy.bi.videoeditor.pojo.InputBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.dralavo.log.Logger;

public class InputUiParser {
    /**
     * Log tag used by every Logger call in this class.
     */
    private static final String TAG = "InputUIParser";

    /**
     * Type names are compared with equalsIgnoreCase, so a bean type of "IMAGE" or "Image" selects
     * the same branch as "image".
     */
    private static final String INPUT_STRING = "string";
    private static final String INPUT_LYRIC = "lyric";
    private static final String INPUT_IMAGE = "image";
    /**
     * This name and the next two all select the segment-image branch, and nothing else in this
     * class treats them differently.
     */
    private static final String INPUT_SEGMENTIMAGE = "segmentimage";
    private static final String INPUT_HEAD_SEGMENT_IMAGE = "headsegmentimage";
    private static final String INPUT_CAT_DOG_SEGMENT = "catdogsegment";
    private static final String INPUT_MULTI_IMAGE = "multi_image";
    private static final String INPUT_EFFECT = "effect";
    private static final String INPUT_VIDEO = "video";
    private static final String INPUT_MULTI_VIDEO = "multi_video";
    private static final String INPUT_MUSIC = "music";
    private static final String INPUT_CAMERA = "open_camera";
    private static final String INPUT_SMART_VIDEO = "smart_video";
    private static final String INPUT_SEQUENCE_FRAME = "sequence_frame";

    /**
     * Handed to each created component through setFragment in parseInputs.
     */
    public Fragment fragment;
    /**
     * Passed to the constructor of every component and handler that createInputComponent builds.
     */
    public Context context;

    /**
     * Stores both references as given, with no null check.
     */
    public InputUiParser(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    /**
     * Builds one component and sets its handler chain before returning it. When no constant
     * matches it logs a warning, reports an exception and returns null; a null type ends the same
     * way, because equalsIgnoreCase returns false for a null argument. index is only forwarded to
     * the component constructor. Each branch starts its chain with a type-specific handler. Every
     * branch except the effect branch ends the chain with an InputServerHandler on the same
     * resource path.
     */
    public final BaseInputComponent<?> createInputComponent(String type, @NonNull ViewGroup parent, @NonNull String inputResourcePath, int index) {
        BaseInputComponent<?> input;
        Logger.infoFormat(TAG, "createInputComponentByType type=%s, inputResourcePath=%s", type, inputResourcePath);
        if (INPUT_STRING.equalsIgnoreCase(type)) {
            input = new InputStringComponent(context, parent, index);

            // The cast gives typed access to setInputHandler; input already refers to this new
            // object.
            InputStringComponent stringComponent = (InputStringComponent) input;
            BaseInputHandler<InputStringComponent> baseInputHandler = new StringInputProvider(context, inputResourcePath);
            // Calls setNext on the value each setNext returns, linking the decorator and then the
            // server handler after the string provider.
            baseInputHandler.setNext(new StringInputDecorator(context, inputResourcePath)).setNext(new InputServerHandler<>(context, inputResourcePath));
            stringComponent.setInputHandler(baseInputHandler);
        } else if (INPUT_LYRIC.equalsIgnoreCase(type)) {

            input = new InputLyricStringComponent(context, parent, index);
            // 歌词
            InputLyricStringComponent stringComponent = (InputLyricStringComponent) input;
            // Lyric inputs get a two-link chain of provider and server handler, with no decorator
            // as in the string branch.
            BaseInputHandler baseInputHandler = new LyricInputProvider(context, inputResourcePath);
            baseInputHandler.setNext(new InputServerHandler<>(context, inputResourcePath));
            stringComponent.setInputHandler(baseInputHandler);

        } else if (INPUT_IMAGE.equalsIgnoreCase(type)) {
            input = new InputImageComponent(context, parent, index);

            InputImageComponent imageComponent = (InputImageComponent) input;
            BaseInputHandler<InputImageComponent> baseInputHandler = new ImageInputProvider(context, inputResourcePath);
            // The image chain puts an image-specific server handler ahead of the generic
            // InputServerHandler.
            baseInputHandler.setNext(new InputServerImageHandler(context, inputResourcePath)).setNext(new InputServerHandler<>(context, inputResourcePath));
            imageComponent.setInputHandler(baseInputHandler);

        } else if (INPUT_SEGMENTIMAGE.equalsIgnoreCase(type)
                || INPUT_HEAD_SEGMENT_IMAGE.equalsIgnoreCase(type)
                || INPUT_CAT_DOG_SEGMENT.equalsIgnoreCase(type)) {
            //抠头像
            input = new InputSegmentImageComponent(context, parent, index);

            InputSegmentImageComponent imageComponent = (InputSegmentImageComponent) input;
            // Declared as ImageInputProvider so setSegmentMode can be called. Apart from the
            // component class, that flag is the only difference from the plain image branch.
            ImageInputProvider baseInputHandler = new ImageInputProvider(context, inputResourcePath);
            baseInputHandler.setSegmentMode(true);
            baseInputHandler.setNext(new InputServerImageHandler(context, inputResourcePath)).setNext(new InputServerHandler<>(context, inputResourcePath));
            imageComponent.setInputHandler(baseInputHandler);
        } else if (INPUT_MULTI_IMAGE.equalsIgnoreCase(type)) {

            input = new InputMultiImageComponent(context, parent, index);

            // 多图
            InputMultiImageComponent multiImageComponent = (InputMultiImageComponent) input;
            BaseInputHandler baseInputHandler = new InputMultiImageHandler(context, inputResourcePath);
            baseInputHandler.setNext(new InputServerHandler<>(context, inputResourcePath));
            multiImageComponent.setInputHandler(baseInputHandler);

        } else if (INPUT_EFFECT.equalsIgnoreCase(type)) {
            // 特效
            input = new InputEffectComponent(context, parent, index);
            InputEffectComponent effectComponent = (InputEffectComponent) input;
            // Only one handler is set and setNext is never called, so no server handler follows
            // effect inputs.
            BaseInputHandler baseInputHandler = new EffectInputProvider(context, inputResourcePath);
            effectComponent.setInputHandler(baseInputHandler);

        } else if (INPUT_VIDEO.equalsIgnoreCase(type)) {
            input = new InputVideoExComponent(context, parent, index);

            InputVideoExComponent videoExComponent = (InputVideoExComponent) input;
            // This branch and the remaining matched ones follow one pattern: a single
            // type-specific handler followed by an InputServerHandler.
            BaseInputHandler baseInputHandler = new InputVideoExHandler(context, inputResourcePath);
            baseInputHandler.setNext(new InputServerHandler<>(context, inputResourcePath));
            videoExComponent.setInputHandler(baseInputHandler);
        } else if (INPUT_MULTI_VIDEO.equalsIgnoreCase(type)) {
            input = new InputMultiVideoComponent(context, parent, index);

            InputMultiVideoComponent multiVideoComponent = (InputMultiVideoComponent) input;
            BaseInputHandler baseInputHandler = new MultiVideoInputProvider(context, inputResourcePath);
            baseInputHandler.setNext(new InputServerHandler<>(context, inputResourcePath));
            multiVideoComponent.setInputHandler(baseInputHandler);

        } else if (INPUT_MUSIC.equalsIgnoreCase(type)) {
            input = new InputMusicComponent(context, parent, index);
            // 音乐
            InputMusicComponent musicComponent = (InputMusicComponent) input;
            BaseInputHandler baseInputHandler = new MusicInputProvider(context, inputResourcePath);
            baseInputHandler.setNext(new InputServerHandler<>(context, inputResourcePath));
            musicComponent.setInputHandler(baseInputHandler);

        } else if (INPUT_CAMERA.equalsIgnoreCase(type)) {
            input = new InputOpenCameraComponent(context, parent, index);
            InputOpenCameraComponent openCameraComponent = (InputOpenCameraComponent) input;
            BaseInputHandler baseInputHandler = new InputOpenCameraHandler(context, inputResourcePath);
            baseInputHandler.setNext(new InputServerHandler<>(context, inputResourcePath));
            openCameraComponent.setInputHandler(baseInputHandler);
        } else if (INPUT_SMART_VIDEO.equalsIgnoreCase(type)) {
            input = new InputSmartVideoComponent(context, parent, index);
            InputSmartVideoComponent smartVideoComponent = (InputSmartVideoComponent) input;
            BaseInputHandler baseInputHandler = new SmartVideoInputProvider(context, inputResourcePath);
            baseInputHandler.setNext(new InputServerHandler<>(context, inputResourcePath));
            smartVideoComponent.setInputHandler(baseInputHandler);
        } else if (INPUT_SEQUENCE_FRAME.equalsIgnoreCase(type)) {
            input = new InputFrameComponent(context, parent, index);
            InputFrameComponent frameComponent = (InputFrameComponent) input;
            BaseInputHandler baseInputHandler = new InputFrameHandler(context, inputResourcePath);
            baseInputHandler.setNext(new InputServerHandler<>(context, inputResourcePath));
            frameComponent.setInputHandler(baseInputHandler);
        } else {
            // The exception is only handed to the reporter, never thrown; parseInputs skips the
            // null result.
            input = null;
            Logger.warn(TAG, "createInputComponentByType: 不支持的类型" + type);
            VeServices.getInstance().getExceptionReporter().report(new Exception("createInputComponentByType: 不支持的类型" + type));
        }
        return input;
    }

    /**
     * Returns one component per bean whose type is supported, in bean order. Unsupported beans
     * leave no gap in the list, but the index passed on still counts them: types [string, unknown,
     * image] give two components built with indices 0 and 2. An empty bean list gives an empty
     * list. config is passed on as it is, and a null preset only skips the preset step.
     */
    public List<BaseInputComponent<?>> parseInputs(@NonNull List<InputBean> inputBeanList,
                                                   @NonNull ViewGroup displayer, @NonNull String inputResourcePath,
                                                   @NonNull InputCallback inputCallback, Map<String, Object> config,
                                                   PresetInputData mPresetInputData) {
        List<BaseInputComponent<?>> inputComponent = new ArrayList<>();
        for (int i = 0; i < inputBeanList.size(); ++i) {
            InputBean inputBean = inputBeanList.get(i);
            BaseInputComponent<?> input = createInputComponent(inputBean.type, displayer, inputResourcePath, i);
            // A null here comes only from an unsupported type; it is logged and left out of the
            // result.
            if (input == null) {
                Logger.info(TAG, "parse input == null");
            } else {
                // Preset data only fills the first input
                if (i == 0 && mPresetInputData != null) {
                    // If the first bean's type is unsupported, this branch never runs, so the
                    // preset reaches no component rather than moving to the next one.
                    applyPresetData(input, mPresetInputData);
                }

                // Each setter receives the same shared values, so every component in the result
                // refers to one callback, fragment and config object.
                input.setInputResourcePath(inputResourcePath);
                input.setInputCallback(inputCallback);
                input.setFragment(fragment);
                input.setInputBean(inputBean);
                input.setConfig(config);
                // The component service is fetched from the VeServices singleton once for each
                // component.
                input.setComponentService(VeServices.getInstance().getComponentService());
                inputComponent.add(input);
            }
        }
        return inputComponent;
    }

    /**
     * Copies preset.data into the component only when it is an InputStringComponent,
     * InputImageComponent or InputVideoExComponent, checked in that order; any other component is
     * left unchanged. preset is read only inside a matching branch, so a null preset throws a
     * NullPointerException only for those three kinds.
     */
    public final void applyPresetData(BaseInputComponent<?> input, PresetInputData preset) {
        if (input instanceof InputStringComponent) {
            ((InputStringComponent) input).setPresetString(preset.data);
        } else if (input instanceof InputImageComponent) {
            ((InputImageComponent) input).setPresetImage(preset.data);
        } else if (input instanceof InputVideoExComponent) {
            ((InputVideoExComponent) input).setPresetVideo(preset.data);
        }
    }
}
