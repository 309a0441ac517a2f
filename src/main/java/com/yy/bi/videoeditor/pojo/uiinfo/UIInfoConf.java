package com.yy.bi.videoeditor.pojo.uiinfo;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** An effect's "uiinfo.conf": the videos and music it plays, its filters and face files. */
public class UIInfoConf {
    public VideoConfig videoConfig;
    public MusicConfig musicConfig;
    public String randomFilterParam;
    public List<String> randomFilterParams;
    public FaceMeshConfig facemeshConfig;
    public String faceDetectFile;
    public List<String> faceDetectFiles;
    /** Pro-editor effects: where the effect sits on the video (fractions) and how it may be edited. */
    public float centerPointX;
    public float centerPointY;
    public float aspect;
    public float width;
    public Boolean editable;
    public EditableTemplate editableTemplate;

    /** Parsed from the file; throws when it can not be read or is not such a JSON object. */
    public static UIInfoConf fromFile(File file) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            UIInfoConf conf = new Gson().fromJson(reader, UIInfoConf.class);
            if (conf == null) throw new IOException("empty " + file);
            return conf;
        }
    }

    public static class EditableTemplate {
        /** 1: the effect can't be moved. */
        public int positionFixed;
        /** x, y (fractions of the video), scale, rotation. */
        public List<Float> innerInitParams;
        public List<Float> outerInitParams;
    }

    public static class VideoConfig {
        public List<Video> videos;
        public MergedVideo mergedVideo;
    }

    public static class Video {
        public String filePath;
        public String videoPath;
        public long startTime;
        public long beginTime;
        public long endTime;
        public boolean audioEnable;
    }

    public static class MusicConfig {
        public List<Music> musics;
    }

    public static class Music {
        /** The music file, relative to the effect. */
        public String name;
        public int beginTime;
    }
}
