/*
 * Collects what was used during one recording. Callers append to the public lists and strings, and
 * send flattens them into a string map for BiReporter. reset clears the lists, strings, flags and
 * maxTimeMode for the next recording. Lists are joined with underscores, so speeds 1.0, 2.0 and
 * 0.5 are sent as "1.0_2.0_0.5".
 */
package com.bi.minivideo.main.camera.statistic;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import bireport.BiReporter;

/**
 * What the user used while recording, gathered segment by segment (RecordStatistic.collectRecordInfo)
 * and sent as one "recordInfo" event. The "_x" strings hold one entry per segment.
 */
public class RecordInfo {
    public final List<Integer> captureReadyModes = new ArrayList<>();
    public final List<Integer> facingModes = new ArrayList<>();
    public final List<Integer> clickModes = new ArrayList<>();
    public final List<Integer> gameIds = new ArrayList<>();
    public final List<String> magicMusicIds = new ArrayList<>();
    public final List<Float> speeds = new ArrayList<>();
    public String captureTimeModes = "";
    public String flashStates = "";
    public String facingStates = "";
    public String shadowStates = "";
    public String musicId = "";
    public String hasMusic = "0";
    public boolean noFaceSelected = true;
    public float skinLevel;
    public float smoothLevel;
    public float whitenLevel;
    public float ruddyLevel;
    public int maxTimeMode;
    /** One entry per segment, "" when no sticker was on. */
    private final List<String> faces = new ArrayList<>();

    public void addFace(String faceId) {
        faces.add(faceId);
    }

    /** The stickers used, each once. */
    public List<String> getFaceIds() {
        // A LinkedHashSet drops repeats and keeps first-use order, so faces "a", "", "b", "a" give
        // [a, b]. Null and empty entries are skipped.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (String face : faces) {
            if (!TextUtils.isEmpty(face)) ids.add(face);
        }
        return new ArrayList<>(ids);
    }

    public void send() {
        HashMap<String, String> map = new HashMap<>();
        map.put("captureReadyModes", TextUtils.join("_", captureReadyModes));
        map.put("captureTimeModes", captureTimeModes);
        map.put("flashStates", flashStates);
        map.put("facingModes", TextUtils.join("_", facingModes));
        map.put("facingStates", facingStates);
        map.put("shadowStates", shadowStates);
        map.put("faceIds", TextUtils.join("_", getFaceIds()));
        // Encoded as "1" or "0" because the report map holds only strings.
        map.put("noFaceSelected", noFaceSelected ? "1" : "0");
        map.put("magicMusicIds", TextUtils.join("_", magicMusicIds));
        map.put("musicId", musicId);
        map.put("hasMusic", hasMusic);
        map.put("speeds", TextUtils.join("_", speeds));
        map.put("gameIds", TextUtils.join("_", gameIds));
        map.put("clickModes", TextUtils.join("_", clickModes));
        map.put("maxTimeMode", String.valueOf(maxTimeMode));
        // The four beauty levels are sent as one value in skin, smooth, whiten, ruddy order, for
        // example "0.5_0.3_0.0_0.2".
        map.put("beauty", skinLevel + "_" + smoothLevel + "_" + whitenLevel + "_" + ruddyLevel);
        BiReporter.getInstance().reportEvent("recordInfo", "content", map);
    }

    public void reset() {
        captureReadyModes.clear();
        facingModes.clear();
        clickModes.clear();
        gameIds.clear();
        magicMusicIds.clear();
        speeds.clear();
        faces.clear();
        captureTimeModes = "";
        flashStates = "";
        facingStates = "";
        shadowStates = "";
        musicId = "";
        hasMusic = "0";
        noFaceSelected = true;
        // skinLevel, smoothLevel, whitenLevel and ruddyLevel are left as they are.
        maxTimeMode = 0;
    }
}
