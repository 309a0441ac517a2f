package com.bi.minivideo.main;

/** The binding variable ids of this module's data-binding layouts (what the data binding compiler writes). */
public class BR {
    public static final int _all = 0;
    public static final int item = 1;
}
