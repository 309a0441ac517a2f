package com.ai.fly.base.wup.VF;

/** A platform (ad network) slot in the video feed. */
public class PlatAd {
}
