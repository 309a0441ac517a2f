// Stand-in for the SkyMedia video engine (com.yy.skymedia.SkyTimeline): the timeline model -
// tracks of clips, effects on the timeline, tracks and clips - saved to and loaded from JSON, with
// its durations and an export. Nothing is rendered: the export writes the first video clip's file
// (or, with no video track, the first clip's) to the output, on its own thread, reporting progress
// in seconds of the timeline and honouring cancel. The file is written in cacheDir and moved to
// the output when complete, so a cancelled or failed export leaves no output.
package com.yy.skymedia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SkyTimeline {
    private final String cacheDir;
    private SkyVideoParams videoParams = new SkyVideoParams();
    private final List<SkyTrack> trackList = new ArrayList<>();
    private final List<SkyEffect> effectList = new ArrayList<>();
    /** Play position in seconds, kept by the player the timeline is attached to. */
    double currentTime;

    public SkyTimeline(String cacheDir) { this.cacheDir = cacheDir; }

    public SkyVideoParams getVideoParams() { return videoParams; }

    public void setVideoParams(SkyVideoParams videoParams) { this.videoParams = videoParams; }

    /** The stand-in decodes no audio, so a timeline has no audio format of its own. */
    public SkyAudioParams getAudioParams() { return null; }

    public SkyEffect[] getEffects() { return effectList.toArray(new SkyEffect[0]); }

    public SkyTrack[] getTracks() { return trackList.toArray(new SkyTrack[0]); }

    public int numberOfTracks() { return trackList.size(); }

    public SkyEffect addEffect(SkyEffectDescriptor descriptor) { return SkyEffect.addTo(effectList, descriptor); }

    public SkyVideoTrack appendVideoTrack() {
        SkyVideoTrack track = new SkyVideoTrack();
        trackList.add(track);
        return track;
    }

    public SkyAudioTrack appendAudioTrack() {
        SkyAudioTrack track = new SkyAudioTrack();
        trackList.add(track);
        return track;
    }

    public SkyTrack findTrackByName(String name) {
        for (SkyTrack track : trackList) if (name != null && name.equals(track.getName())) return track;
        return null;
    }

    public void removeTrack(SkyTrack track) { trackList.remove(track); }

    /** The first clip or effect (timeline effects, then each track's effects and clips) with the name. */
    public SkyObject findObjectByName(String name) {
        if (name == null) return null;
        for (SkyEffect effect : effectList) if (name.equals(effect.getName())) return effect;
        for (SkyTrack track : trackList) {
            for (SkyEffect effect : track.effectList) if (name.equals(effect.getName())) return effect;
            for (SkyClip clip : track.clipList) {
                if (name.equals(clip.getName())) return clip;
                for (SkyEffect effect : clip.effectList) if (name.equals(effect.getName())) return effect;
            }
        }
        return null;
    }

    public double getDuration() { return Math.max(getVideoDuration(), getAudioDuration()); }

    public double getVideoDuration() { return duration(SkyVideoTrack.class); }

    public double getAudioDuration() { return duration(SkyAudioTrack.class); }

    public double getCurrentTime() { return currentTime; }

    private double duration(Class<? extends SkyTrack> kind) {
        double end = 0;
        for (SkyTrack track : trackList) if (kind.isInstance(track)) end = Math.max(end, track.getDuration());
        return end;
    }

    public void destory() {
        trackList.clear();
        effectList.clear();
        currentTime = 0;
    }

    /**
     * The encoding params are never read in this stub: it copies the source clip's bytes
     * unchanged, so the output keeps the source file's own bitrate, size and format, whereas the
     * engine encodes the timeline to the video, audio and hardware-encoding settings it is given.
     */
    public void exportVideoAsync(String outputPath, SkyEncodingParams params, SkyEncodingCallback callback) {
        SkyClip source = null;
        for (SkyTrack track : trackList) {
            if (!track.clipList.isEmpty() && (source == null || (track instanceof SkyVideoTrack && !(source instanceof SkyVideoClip)))) {
                source = track.clipList.get(0);
            }
        }
        final File input = source == null ? null : new File(source.resource.getPath());
        final double total = getDuration() > 0 ? getDuration() : 1.0;
        new Thread(() -> {
            File output = new File(outputPath);
            File partial = new File(cacheDir, "export_" + System.nanoTime() + ".part");
            if (input == null || !input.canRead()) {
                SkyLog.log(5, "export: no clip to export");
                callback.onError(SkyErrorCode.Failed);
                return;
            }
            long length = Math.max(1, input.length()), written = 0;
            partial.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(input); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (callback.shouldBeCancelled()) {
                        out.close();
                        partial.delete();
                        callback.onError(SkyErrorCode.Cancel);
                        return;
                    }
                    out.write(buffer, 0, n);
                    written += n;
                    callback.onProgress(total * written / length, total);
                }
                out.close();
                if (output.getParentFile() != null) output.getParentFile().mkdirs();
                Files.move(partial.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                SkyLog.log(5, "export failed: " + e);
                partial.delete();
                callback.onError(SkyErrorCode.Failed);
                return;
            }
            SkyLog.log(3, "export finished: " + outputPath);
            callback.onFinish();
        }, "SkyExport").start();
    }

    // ---- JSON: {"videoParams", "effects", "tracks": [{"type", "name", "mute", "effects", "clips"}]}.
    // Resource paths under resPath are saved relative to it and resolved against it on load.

    public String saveToJson() { return saveToJson(null); }

    public String saveToJson(String resPath) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("videoParams", videoParams);
        root.put("effects", effectsToJson(effectList, resPath));
        List<Object> tracks = new ArrayList<>();
        for (SkyTrack track : trackList) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("type", track instanceof SkyVideoTrack ? "video" : "audio");
            t.put("name", track.getName());
            if (track instanceof SkyVideoTrack) t.put("mute", ((SkyVideoTrack) track).mute);
            t.put("effects", effectsToJson(track.effectList, resPath));
            List<Object> clips = new ArrayList<>();
            for (SkyClip clip : track.clipList) {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("name", clip.getName());
                c.put("path", relative(clip.resource.getPath(), resPath));
                c.put("trim", new double[]{clip.trimRange.start, clip.trimRange.end});
                c.put("start", clip.startTime);
                c.put("volume", clip.getVolume());
                if (clip instanceof SkyVideoClip) {
                    SkyVideoClip v = (SkyVideoClip) clip;
                    c.put("crop", v.cropRect);
                    c.put("size", new int[]{v.width, v.height, v.resizeMode});
                }
                c.put("effects", effectsToJson(clip.effectList, resPath));
                if (clip.transitionAfter != null) c.put("transition", clip.transitionAfter.descriptor);
                clips.add(c);
            }
            t.put("clips", clips);
            tracks.add(t);
        }
        root.put("tracks", tracks);
        return new Gson().toJson(root);
    }

    private static List<Object> effectsToJson(List<SkyEffect> effects, String resPath) {
        List<Object> list = new ArrayList<>();
        for (SkyEffect effect : effects) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("name", effect.getName());
            e.put("class", effect.effectClassName);
            e.put("params", effect.getParams());
            if (effect.timeRange != null) e.put("range", new double[]{effect.timeRange.start, effect.timeRange.end});
            List<Object> inputs = new ArrayList<>();
            for (SkyInputItem item : effect.getInputList().items) {
                Map<String, Object> i = new LinkedHashMap<>();
                i.put("name", item.getName());
                i.put("kind", item.kind);
                if (item.getResource() != null) i.put("path", relative(item.getResource().getPath(), resPath));
                if (item.getTrimRange() != null) i.put("trim", new double[]{item.getTrimRange().start, item.getTrimRange().end});
                i.put("crop", item.getCropRect());
                i.put("size", new int[]{item.width, item.height, item.resizeMode});
                inputs.add(i);
            }
            e.put("inputs", inputs);
            list.add(e);
        }
        return list;
    }

    public void loadFromJson(String json) { loadFromJson(json, null); }

    @SuppressWarnings("unchecked")
    public void loadFromJson(String json, String resPath) {
        // Whole numbers come back as Long, not Double, so effect params keep their integers.
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        Map<String, Object> root = gson.fromJson(json, Map.class);
        trackList.clear();
        effectList.clear();
        currentTime = 0;
        if (root == null) return;
        if (root.get("videoParams") != null) {
            videoParams = gson.fromJson(gson.toJsonTree(root.get("videoParams")), SkyVideoParams.class);
        }
        effectsFromJson(effectList, (List<Object>) root.get("effects"), resPath, gson);
        for (Object o : list(root.get("tracks"))) {
            Map<String, Object> t = (Map<String, Object>) o;
            SkyTrack track = "video".equals(t.get("type")) ? appendVideoTrack() : appendAudioTrack();
            track.setName((String) t.get("name"));
            if (track instanceof SkyVideoTrack) ((SkyVideoTrack) track).mute = Boolean.TRUE.equals(t.get("mute"));
            effectsFromJson(track.effectList, (List<Object>) t.get("effects"), resPath, gson);
            for (Object co : list(t.get("clips"))) {
                Map<String, Object> c = (Map<String, Object>) co;
                SkyClip clip = track.newClip(new SkyResource(resolve((String) c.get("path"), resPath)), range(c.get("trim")));
                clip.setName((String) c.get("name"));
                clip.startTime = number(c.get("start"));
                clip.setVolume(number(c.get("volume")));
                if (clip instanceof SkyVideoClip) {
                    SkyVideoClip v = (SkyVideoClip) clip;
                    if (c.get("crop") != null) v.cropRect = gson.fromJson(gson.toJsonTree(c.get("crop")), SkyRect.class);
                    List<Object> size = list(c.get("size"));
                    if (size.size() == 3) v.resize((int) number(size.get(0)), (int) number(size.get(1)), (int) number(size.get(2)));
                }
                effectsFromJson(clip.effectList, (List<Object>) c.get("effects"), resPath, gson);
                if (c.get("transition") != null) {
                    clip.setTransitionAfter(gson.fromJson(gson.toJsonTree(c.get("transition")), SkyTransitionDescriptor.class));
                }
                track.clipList.add(clip);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void effectsFromJson(List<SkyEffect> owner, List<Object> effects, String resPath, Gson gson) {
        for (Object o : list(effects)) {
            Map<String, Object> e = (Map<String, Object>) o;
            SkyEffect effect = new SkyEffect((String) e.get("class"), (Map<String, Object>) e.get("params"),
                    e.get("range") == null ? null : range(e.get("range")));
            effect.setName((String) e.get("name"));
            for (Object io : list(e.get("inputs"))) {
                Map<String, Object> i = (Map<String, Object>) io;
                SkyInputItem item = new SkyInputItem();
                item.setName((String) i.get("name"));
                int kind = (int) number(i.get("kind"));
                if (kind == SkyInputItem.USER) item.setAsUser();
                if (kind == SkyInputItem.RESOURCE) item.setAsResource(new SkyResource(resolve((String) i.get("path"), resPath)), range(i.get("trim")));
                if (i.get("crop") != null) item.setCropRect(gson.fromJson(gson.toJsonTree(i.get("crop")), SkyRect.class));
                List<Object> size = list(i.get("size"));
                if (size.size() == 3) item.resize((int) number(size.get(0)), (int) number(size.get(1)), (int) number(size.get(2)));
                effect.getInputList().items.add(item);
            }
            effect.setOwner(owner);
            owner.add(effect);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    private static double number(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : 0; }

    private static SkyTimeRange range(Object o) {
        List<Object> r = list(o);
        return r.size() == 2 ? new SkyTimeRange(number(r.get(0)), number(r.get(1))) : new SkyTimeRange(0, -1);
    }

    private static String relative(String path, String resPath) {
        if (path == null || resPath == null) return path;
        String dir = resPath.endsWith(File.separator) ? resPath : resPath + File.separator;
        return path.startsWith(dir) ? path.substring(dir.length()) : path;
    }

    private static String resolve(String path, String resPath) {
        if (path == null || resPath == null || new File(path).isAbsolute()) return path;
        return new File(resPath, path).getPath();
    }
}
