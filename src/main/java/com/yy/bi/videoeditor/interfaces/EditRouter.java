package com.yy.bi.videoeditor.interfaces;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.yy.bi.videoeditor.bean.VideoEditOptions;

/** Opens the app's advanced (pro) editor for a template and hands back the input state it returns. */
public interface EditRouter {
    void startEdit(Fragment host, VideoEditOptions options, Bundle inputState, int requestCode);

    /** The input state the editor returned, or null. */
    Bundle parseResult(int resultCode, Intent data);
}
