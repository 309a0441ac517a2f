package com.ai.fly.base.bean;

/** The PHP API's answer: code (negative on failure) and message. */
public class BasicRestResponse {
    public int code;
    public String msg;
}
