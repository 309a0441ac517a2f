package tv.athena.util.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileHelper {
    private FileHelper() {
    }

    public static boolean isFileExists(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    /** Makes the folder and its parents when missing; true when it exists afterwards. */
    public static boolean prepareDir(String dir) {
        if (dir == null) return false;
        File f = new File(dir);
        return f.isDirectory() || f.mkdirs();
    }

    public static boolean deleteFile(String path) {
        if (path == null) return false;
        File f = new File(path);
        return f.exists() && f.delete();
    }

    /** Clears the way for writing a new file: deletes the old one and makes its folder. */
    public static void resetFile(File file) {
        if (file == null) return;
        if (file.exists()) {
            file.delete();
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    public static boolean copyFile(String src, String dest) throws IOException {
        if (src == null || dest == null) return false;
        return copyFile(new File(src), new File(dest));
    }

    /** False when the source is not a file; a failing read or write throws. */
    public static boolean copyFile(File src, File dest) throws IOException {
        if (src == null || dest == null || !src.isFile()) return false;
        resetFile(dest);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
        return true;
    }

    /** Renames when it can, else copies and deletes the source. */
    public static boolean moveFile(String src, String dest) {
        if (src == null || dest == null) return false;
        File from = new File(src);
        File to = new File(dest);
        if (!from.exists()) return false;
        resetFile(to);
        if (from.renameTo(to)) return true;
        try {
            return copyFile(from, to) && from.delete();
        } catch (IOException e) {
            return false;
        }
    }
}
