// Stands in for the native Venus face/segment SDK (com.venus.Venus); see VenusImage for what it computes.
package com.venus;

public class Venus {
    public static class VN_FaceFrameData {
        public float[] facePoints;
        public float[] faceRect;
        public float[] faceScores;
        public int faceLandmarksNum;
        public float scores;
        public float closeLeftEye, closeRightEye, blinkLeftEye, blinkRightEye, openMouth, shakeHead, nodHead,
                openCloseMouth, smileScore, faceYaw;
    }

    public static class VN_FaceFrameDataArr {
        public int faceCount;
        public VN_FaceFrameData[] faceItemArr;
    }

    public static int createFace(String[] modelPaths) {
        return VenusImage.open(modelPaths);
    }

    /** Finds the face in an RGB image: 106 landmarks around the foreground. Returns 0 on success. */
    public static int applyFaceCpu(int handle, int width, int height, byte[] rgb, VN_FaceFrameDataArr out) {
        out.faceCount = 0;
        out.faceItemArr = new VN_FaceFrameData[0];
        if (!VenusImage.valid(handle)) return -1;
        float[] box = VenusImage.box(width, height, VenusImage.foreground(width, height, rgb, 3));
        if (box == null) return 0;
        VN_FaceFrameData face = new VN_FaceFrameData();
        face.faceRect = box;
        face.facePoints = VenusImage.outline(box, 106);
        out.faceCount = 1;
        out.faceItemArr = new VN_FaceFrameData[]{face};
        return 0;
    }

    public static void destroyFace(int handle) {
        VenusImage.close(handle);
    }

    public static int createSegment(String[] modelPaths) {
        return VenusImage.open(modelPaths);
    }

    /** Fills mask (one byte a pixel, 255 = kept) for an RGBA image. Returns 0 on success. */
    public static int applySegmentCpu(int handle, int width, int height, byte[] rgba, byte[] mask) {
        if (!VenusImage.valid(handle)) return -1;
        boolean[] fg = VenusImage.foreground(width, height, rgba, 4);
        for (int i = 0; i < fg.length; i++) mask[i] = (byte) (fg[i] ? 255 : 0);
        return 0;
    }

    public static void destroySegment(int handle) {
        VenusImage.close(handle);
    }

    public static int createCartoon(String[] modelPaths) {
        return VenusImage.open(modelPaths);
    }

    /** Draws an RGBA image in flat colours (four levels a channel) into out. Returns 0 on success. */
    public static int applyCartoonCpu(int handle, int width, int height, byte[] rgba, byte[] out) {
        if (!VenusImage.valid(handle)) return -1;
        for (int i = 0; i < width * height * 4; i++) {
            out[i] = (i % 4 == 3) ? rgba[i] : (byte) (((rgba[i] & 0xff) / 64) * 64 + 32);
        }
        return 0;
    }

    public static void destroyCartoon(int handle) {
        VenusImage.close(handle);
    }
}
