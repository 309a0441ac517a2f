// Stand-in for the YCloud recording SDK (com.ycloud): what the recorder throws when it can't start
// or resume.
package com.ycloud.mediarecord;

public class VideoRecordException extends Exception {
    public VideoRecordException(String message) { super(message); }
}
