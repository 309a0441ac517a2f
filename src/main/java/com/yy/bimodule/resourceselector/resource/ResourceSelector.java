/*
 * Launches an image pick and later resolves its result to paths. parseResult gathers URIs from the
 * clip data of a multi-pick or from the single data URI, then turns each into a path: file URIs
 * are canonicalised, any other scheme is streamed into a cache file. URIs that fail to resolve are
 * dropped, so the list can be shorter than the pick or empty.
 */
package com.yy.bimodule.resourceselector.resource;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.dralavo.log.Logger;
import com.yy.bimodule.resourceselector.resource.loader.LocalResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import tv.athena.util.RuntimeInfo;

/**
 * Image picker over the system's pickers: {@link #start()} opens ACTION_GET_CONTENT (ACTION_PICK when
 * nothing handles it) for a result, {@link #parseResult} turns that result into local files.
 */
public class ResourceSelector {
    private final Activity activity;
    /**
     * Above 1 only asks the picker for multiple selection; parseResult does not cap how many come
     * back.
     */
    private int maxCount = 1;
    private boolean optionEnabled;
    private int requestCode;

    private ResourceSelector(Activity activity) {
        this.activity = activity;
    }

    public static ResourceSelector with(Activity activity) {
        return new ResourceSelector(activity);
    }

    public ResourceSelector setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    /** When enabled the user is offered the system chooser of picker apps every time. */
    public ResourceSelector setOptionEnabled(boolean enabled) {
        this.optionEnabled = enabled;
        return this;
    }

    public ResourceSelector setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public void start() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // With no app for GET_CONTENT, falls back to the media store pick, which carries no type
        // or openable category.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        if (maxCount > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        activity.startActivityForResult(optionEnabled ? Intent.createChooser(intent, null) : intent, requestCode);
    }

    /** The picked images as local files (content from other apps is copied to the cache), or null when nothing was picked. */
    public static ArrayList<LocalResource> parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        // The else keeps a single pick reported in both places from being added twice.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<LocalResource> list = new ArrayList<>();
        for (Uri uri : uris) {
            String path = toLocalPath(RuntimeInfo.getAppContext(), uri);
            if (path != null) {
                list.add(new LocalResource(path));
            }
        }
        return list;
    }

    private static String toLocalPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String path = uri.getPath();
            if (path == null) {
                return null;
            }
            try {
                // Canonical paths resolve .. and symbolic links, so a file URI that reaches the
                // app's data directory through either still gives null; the appended separator
                // keeps a sibling such as dataDir plus "2" from matching.
                String canonical = new File(path).getCanonicalPath();
                String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
                if (canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator)) {
                    return null;
                }
                return canonical;
            } catch (IOException e) {
                return null;
            }
        }
        File dir = new File(context.getCacheDir(), "resource_selector");
        dir.mkdirs();
        // The millis prefix keeps repeat picks apart; getName strips any directory from the
        // segment, and a null segment becomes "null", e.g. a URI ending in /42 gives <millis>_42.
        File file = new File(dir, System.currentTimeMillis() + "_" + new File(String.valueOf(uri.getLastPathSegment())).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[16 * 1024];
            // read gives -1 at end of stream; the > 0 test ends the loop there.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Logger.error("ResourceSelector", "copy picked file failed: " + uri, e);
            file.delete();
            return null;
        }
    }
}
