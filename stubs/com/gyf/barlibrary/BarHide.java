// Stands in for com.gyf.barlibrary.BarHide of the barlibrary 2.x status-bar library (not served by Maven Central).
package com.gyf.barlibrary;

public enum BarHide {
    FLAG_HIDE_STATUS_BAR, FLAG_HIDE_NAVIGATION_BAR, FLAG_HIDE_BAR, FLAG_SHOW_BAR
}
