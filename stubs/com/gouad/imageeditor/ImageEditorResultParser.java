// Stands in for the image editor module's result parser (com.gouad.imageeditor), not part of this
// repository: reads the edited picture's path from the intent the editor starts a screen with.
package com.gouad.imageeditor;

import android.content.Intent;
import android.text.TextUtils;

import com.dralavo.davinci.DavinciResult;

public class ImageEditorResultParser {
    /** The extra that carries the edited picture's path. */
    public static final String EXTRA_RESULT_PATH = "image_editor_result_path";

    /** The editor's result in the intent, or null when the intent carries none. */
    public static DavinciResult parseResult(Intent intent) {
        String path = intent == null ? null : intent.getStringExtra(EXTRA_RESULT_PATH);
        return TextUtils.isEmpty(path) ? null : new DavinciResult(path);
    }
}
