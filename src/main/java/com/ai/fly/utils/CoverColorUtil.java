package com.ai.fly.utils;

/** Placeholder colours for covers that are still loading; each call gives the next soft colour. */
public final class CoverColorUtil {

    public static final CoverColorUtil instance = new CoverColorUtil();

    private static final int[] COLORS = {0xFF3A3F58, 0xFF4B3A58, 0xFF3A584F, 0xFF58503A, 0xFF583A3F};

    private int next;

    private CoverColorUtil() {
    }

    public synchronized int getColor() {
        int color = COLORS[next];
        next = (next + 1) % COLORS.length;
        return color;
    }
}
