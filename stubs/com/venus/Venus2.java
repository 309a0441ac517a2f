// Stands in for the native Venus 2 face SDK (com.venus.Venus2); see VenusImage for what it computes.
package com.venus;

/**
 * With a createFace handle, applyFaceCpu reports at most one face: the box around pixels unlike
 * the top-left one, with 278 landmarks on an ellipse inside it.
 */
public class Venus2 {
    public static class VN2_FaceFrameData {
        public float[] faceLandmarks;
        public float[] faceRect;
        public float[] faceLandmarkScores;
        public int faceLandmarksNum;
        public float faceScore;
        public float closeLeftEye, closeRightEye, blinkLeftEye, blinkRightEye, openMouth, shakeHead, nodHead,
                openCloseMouth, smileScore, faceYaw;
    }

    public static class VN2_FaceFrameDataArr {
        public int facesNum;
        public VN2_FaceFrameData[] facesArr;
    }

    public static int createFace(String[] modelPaths) {
        return VenusImage.open(modelPaths);
    }

    /** Finds the face in an RGB image: 278 landmarks around the foreground. Returns 0 on success. */
    public static int applyFaceCpu(int handle, int width, int height, byte[] rgb, VN2_FaceFrameDataArr out) {
        out.facesNum = 0;
        out.facesArr = new VN2_FaceFrameData[0];
        if (!VenusImage.valid(handle)) return -1;
        float[] box = VenusImage.box(width, height, VenusImage.foreground(width, height, rgb, 3));
        if (box == null) return 0;
        VN2_FaceFrameData face = new VN2_FaceFrameData();
        face.faceRect = box;
        face.faceLandmarks = VenusImage.outline(box, 278);
        out.facesNum = 1;
        out.facesArr = new VN2_FaceFrameData[]{face};
        return 0;
    }

    public static void destroyFace(int handle) {
        VenusImage.close(handle);
    }

    public static int createSegment(String[] modelPaths) {
        return VenusImage.open(modelPaths);
    }

    public static void destroySegment(int handle) {
        VenusImage.close(handle);
    }
}
