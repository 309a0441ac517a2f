package com.yy.bi.videoeditor.interfaces;

/** Takes a failure the editor caught, for the app's crash/error reporting. */
public interface ExceptionReporter {
    void report(Throwable error);
}
