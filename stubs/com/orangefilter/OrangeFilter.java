// Stands in for the native OrangeFilter effect engine: only the landmark conversion used here.
package com.orangefilter;

public class OrangeFilter {
    /** Picks evenly spaced points of the 278-point face into the 106-, 134- and 40-value arrays. */
    public static void transform278FacePoints(float[] points278, float[] out106, float[] out134, float[] out40) {
        for (float[] out : new float[][]{out106, out134, out40}) {
            int n = out.length / 2, total = points278.length / 2;
            for (int i = 0; i < n; i++) {
                int src = (int) ((long) i * total / n);
                out[2 * i] = points278[2 * src];
                out[2 * i + 1] = points278[2 * src + 1];
            }
        }
    }
}
