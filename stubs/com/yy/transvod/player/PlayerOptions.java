// Stands in for the transvod player SDK's options (com.yy.transvod, a native video player).
package com.yy.transvod.player;

public class PlayerOptions {
    /** Plays the source again from the start when it ends. */
    public boolean loop;
    /** Hardware decoding when true. */
    public boolean hardwareDecode;
}
