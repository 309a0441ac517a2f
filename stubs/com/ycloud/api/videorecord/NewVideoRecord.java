// Stand-in for the YCloud recording SDK's camera recorder (com.ycloud.api.videorecord
// .NewVideoRecord; its methods keep the obfuscated one- and two-letter names the app's callers
// use). There is no camera here: the stand-in is a camera that sees a black frame.
// - Z (start preview) and y (resume) "open" the camera: onCameraOpenSuccess, then Z's onStart, on
//   the main thread; x (pause) and A (release) report onCameraRelease; b0 switches front/back.
// - d0 writes a snapshot - a black picture of the asked size (PNG for a .png path, else JPEG) -
//   as the next frame, on the main looper like the other callbacks, and reports it through
//   k_2.h(0, path).
// - a0/z start and stop a recording (a0 with the camera closed reports a_2's error instead):
//   j_2.onStart, then f_2.onProgress with the seconds recorded
//   (times the speed set with U) every 100 ms; z writes the clip to the path set with R - an MP4
//   (Motion-JPEG track) of black frames of the output size, 25 a second, as long as the progress
//   reported - then j_2.onStop(true), or onStop(false) when the file can't be written.
// - r (max zoom) is 0, so Y (zoom) and o (focus) change nothing. Output size, aspect, mode,
//   music and filters are kept as set.
package com.ycloud.api.videorecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.ycloud.api.config.AspectRatioType;
import com.ycloud.api.config.ResolutionType;
import com.ycloud.gpuimagefilter.filter.s_2;
import com.ycloud.mediarecord.VideoRecordException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class NewVideoRecord {
    static final int ERROR_NO_CAMERA = -1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final SurfaceView surfaceView;
    private final ResolutionType resolution;
    private final s_2 filterManager = new s_2();
    private a_2 errorListener;
    private j_2 recordListener;
    private f_2 progressListener;
    private k_2 snapshotListener;
    private com.ycloud.facedetection.b_2 faceListener;
    private com.ycloud.toolbox.camera.core.k_2 cameraListener;
    private CameraDataUtils.CameraFacing facing = CameraDataUtils.CameraFacing.FacingFront;
    private boolean cameraOpen, released, recording, audioEnabled, musicEnabled;
    private int videoWidth, videoHeight, recordMode, recordSetting;
    private AspectRatioType aspectRatio;
    private float speed = 1f;
    private String outputPath, musicPath;
    private long recordStartMs;
    private final Runnable progressTick = this::reportProgress;

    public NewVideoRecord(Context context, SurfaceView surfaceView, ResolutionType resolution) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.resolution = resolution;
        D();
    }

    // ---- listeners
    public void T(a_2 listener) { errorListener = listener; }

    public void H(j_2 listener) { recordListener = listener; }

    public void S(f_2 listener) { progressListener = listener; }

    public void Q(k_2 listener) { snapshotListener = listener; }

    public void N(com.ycloud.facedetection.b_2 listener) { faceListener = listener; }

    public void K(com.ycloud.toolbox.camera.core.k_2 listener) { cameraListener = listener; }

    // ---- settings
    /** Output size back to the recorder's resolution. */
    public void D() {
        videoWidth = resolution.width;
        videoHeight = resolution.height;
    }

    public void k(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public void F(AspectRatioType aspectRatio, int x, int y) { this.aspectRatio = aspectRatio; }

    public void n(boolean audioEnabled) { this.audioEnabled = audioEnabled; }

    public void X(int recordMode) { this.recordMode = recordMode; }

    public void L(CameraDataUtils.CameraFacing facing) { this.facing = facing; }

    public void U(float speed) { this.speed = speed; }

    public void R(String outputPath) { this.outputPath = outputPath; }

    /** A record setting the app sets to 0 before each recording; kept as set. */
    public void E(int value) { recordSetting = value; }

    public void I(String musicPath, int start, int end, boolean loop, int mode) { this.musicPath = musicPath; }

    public void M(boolean musicEnabled) { this.musicEnabled = musicEnabled; }

    /** Clears the background music. */
    public void B() {
        musicPath = null;
        musicEnabled = false;
    }

    public s_2 s() { return filterManager; }

    // ---- camera
    public void Z(h_2 started) throws VideoRecordException {
        openCamera();
        if (started != null) main.post(started::onStart);
    }

    public void y() throws VideoRecordException { openCamera(); }

    public void x() {
        if (recording) z();
        closeCamera();
    }

    public void A() {
        x();
        released = true;
    }

    public void b0() {
        closeCamera();
        facing = facing == CameraDataUtils.CameraFacing.FacingBack
                ? CameraDataUtils.CameraFacing.FacingFront : CameraDataUtils.CameraFacing.FacingBack;
        cameraOpen = true;
        main.post(() -> { if (cameraListener != null) cameraListener.onCameraOpenSuccess(facing); });
    }

    public int r() { return 0; }

    public void Y(int zoom) { }

    public void o(float x, float y, boolean lock) { }

    private void openCamera() throws VideoRecordException {
        if (released) throw new VideoRecordException("recorder released");
        if (cameraOpen) return;
        cameraOpen = true;
        final CameraDataUtils.CameraFacing opened = facing;
        main.post(() -> { if (cameraListener != null) cameraListener.onCameraOpenSuccess(opened); });
    }

    private void closeCamera() {
        if (!cameraOpen) return;
        cameraOpen = false;
        final CameraDataUtils.CameraFacing closed = facing;
        main.post(() -> { if (cameraListener != null) cameraListener.onCameraRelease(closed); });
    }

    // ---- recording
    public void a0() {
        if (recording) return;
        if (!cameraOpen) {
            main.post(() -> { if (errorListener != null) errorListener.onVideoRecordError(ERROR_NO_CAMERA, "camera not open"); });
            return;
        }
        recording = true;
        recordStartMs = SystemClock.uptimeMillis();
        main.post(() -> { if (recordListener != null) recordListener.onStart(true); });
        main.postDelayed(progressTick, 100);
    }

    public void z() {
        if (!recording) return;
        recording = false;
        main.removeCallbacks(progressTick);
        boolean written = outputPath != null && writeClip(new File(outputPath), Math.round((SystemClock.uptimeMillis() - recordStartMs) * speed));
        main.post(() -> { if (recordListener != null) recordListener.onStop(written); });
    }

    /** One black JPEG frame, shown every 40 ms for durationMs, in an MP4 (ftyp, mdat, moov). */
    private boolean writeClip(File file, int durationMs) {
        Bitmap frame = Bitmap.createBitmap(Math.max(1, videoWidth), Math.max(1, videoHeight), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        frame.recycle();
        int frames = Math.max(1, (durationMs + 39) / 40);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            byte[] ftyp = box("ftyp", bytes("isom", 0x200, "isom", "mp41"));
            out.write(ftyp);
            out.write(box("mdat", jpeg.toByteArray()));
            int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
            ByteArrayOutputStream stco = new ByteArrayOutputStream();
            DataOutputStream chunks = new DataOutputStream(stco);
            chunks.writeInt(0);
            chunks.writeInt(frames);
            for (int i = 0; i < frames; i++) chunks.writeInt(ftyp.length + 8); // every frame is the one picture in mdat
            byte[] stbl = box("stbl", box("stsd", bytes(0, 1), box("jpeg", new byte[6], bytes((short) 1, 0, 0, 0, 0,
                            (short) frame.getWidth(), (short) frame.getHeight(), 0x480000, 0x480000, 0, (short) 1), new byte[32], bytes((short) 24, (short) -1))),
                    box("stts", bytes(0, 2, frames - 1, 40, 1, durationMs - 40 * (frames - 1))),
                    box("stsc", bytes(0, 1, 1, 1, 1)),
                    box("stsz", bytes(0, jpeg.size(), frames)),
                    box("stco", stco.toByteArray()));
            byte[] minf = box("minf", box("vmhd", bytes(1, 0, 0)), box("dinf", box("dref", bytes(0, 1), box("url ", bytes(1)))), stbl);
            byte[] mdia = box("mdia", box("mdhd", bytes(0, 0, 0, 1000, durationMs, 0x55c40000)),
                    box("hdlr", bytes(0, 0, "vide", 0, 0, 0), "VideoHandler\0".getBytes("US-ASCII")), minf);
            byte[] tkhd = box("tkhd", bytes(3, 0, 0, 1, 0, durationMs, 0, 0, 0, 0), bytes(matrix), bytes(frame.getWidth() << 16, frame.getHeight() << 16));
            out.write(box("moov", box("mvhd", bytes(0, 0, 0, 1000, durationMs, 0x10000, 0x1000000, 0, 0), bytes(matrix), new byte[24], bytes(2)),
                    box("trak", tkhd, mdia)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Ints (4 bytes), shorts (2) and four-letter codes, big-endian. */
    private static byte[] bytes(Object... values) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        for (Object v : values) {
            if (v instanceof int[]) for (int i : (int[]) v) out.writeInt(i);
            else if (v instanceof Short) out.writeShort((Short) v);
            else if (v instanceof String) out.writeBytes((String) v);
            else out.writeInt((Integer) v);
        }
        return b.toByteArray();
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(bytes(0, type));
        for (byte[] part : parts) b.write(part);
        byte[] box = b.toByteArray();
        java.nio.ByteBuffer.wrap(box).putInt(box.length);
        return box;
    }

    private void reportProgress() {
        if (!recording) return;
        if (progressListener != null) progressListener.onProgress((SystemClock.uptimeMillis() - recordStartMs) * speed / 1000f);
        main.postDelayed(progressTick, 100);
    }

    public void d0(String path, int width, int height, int unused, int quality, boolean flag) {
        main.post(() -> {
            if (path == null) {
                if (snapshotListener != null) snapshotListener.h(-1, null);
                return;
            }
            int code = 0;
            Bitmap frame = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLACK);
            Bitmap.CompressFormat format = path.toLowerCase(Locale.ROOT).endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            File file = new File(path);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                if (!frame.compress(format, quality, out)) code = -1;
            } catch (IOException e) {
                code = -1;
            }
            frame.recycle();
            if (snapshotListener != null) snapshotListener.h(code, path);
        });
    }
}
