package com.yy.bi.videoeditor.interfaces;

/** Sends a statistics event with an optional value. */
public interface EventReporter {
    void reportEvent(String event, String value);

    void onEvent(String event);

    void onEvent(String event, java.util.Map<String, String> params);
}
