package com.dralavo.net.wup.converter;

/** A WUP call's result: the function's return code (negative on failure) and its output struct. */
public class WupResponse<T> {
    public int code;
    public String msg;
    public T response;

    public WupResponse(int code, String msg, T response) {
        this.code = code;
        this.msg = msg;
        this.response = response;
    }

    /** Kotlin callers read the output as {@code data}. */
    public T getData() {
        return response;
    }
}
