package com.yy.bi.videoeditor.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tv.athena.util.common.FileHelper;

/** File helpers of the editor: copy, read and write text, save bitmaps. */
public class FileUtils {

    /** Copies src over dst, creating dst's folder. False when src is not a file. */
    public static boolean copyFile(File src, File dst) throws IOException {
        return FileHelper.copyFile(src, dst);
    }

    public static boolean copyFile(String src, String dst) throws IOException {
        return FileHelper.copyFile(src, dst);
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        out.flush();
    }

    /** 0 when the file does not exist. */
    /** Deletes the file (or the folder with what it holds); true when nothing is left there. */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) return true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteFile(child);
        }
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return path == null || deleteFile(new File(path));
    }

    /** Creates the folder and its parents; true when it exists afterwards. */
    public static boolean makeDirs(File dir) {
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    public static long getFileSize(String path) {
        if (path == null) return 0;
        File f = new File(path);
        return f.isFile() ? f.length() : 0;
    }

    /** Makes sure the file's folder and the file exist; false when they can not be created. */
    public static boolean ensureFile(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try {
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /** The whole file as UTF-8 text, or null when it can not be read. */
    public static String readFileToString(String path) {
        if (path == null) return null;
        File f = new File(path);
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeStringToFile(String path, String text) throws IOException {
        File f = new File(path);
        ensureFile(f);
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        try {
            File f = new File(path);
            ensureFile(f);
            try (OutputStream out = new FileOutputStream(f)) {
                return bitmap.compress(format, quality, out);
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** Unzips the app asset into dir; false when the asset is missing or can't be unpacked. */
    public static boolean unzipAsset(Context context, String asset, String dir) {
        if (context == null) return false;
        File root = new File(dir);
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(asset))) {
            String rootPath = root.getCanonicalPath() + File.separator;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File out = new File(root, entry.getName());
                if (!out.getCanonicalPath().startsWith(rootPath)) continue;
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                ensureFile(out);
                try (OutputStream os = new FileOutputStream(out)) {
                    copy(zip, os);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
