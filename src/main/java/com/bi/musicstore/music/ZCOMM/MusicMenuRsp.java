/*
 * The music store's categories, one MusicMenu each in vMenu.
 */
package com.bi.musicstore.music.ZCOMM;

import java.util.ArrayList;

public class MusicMenuRsp {
    public ArrayList<MusicMenu> vMenu;
}
