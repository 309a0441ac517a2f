package com.ai.fly.base.bean;

/** The PHP API's answer with its data. */
public class RestResponse<T> extends BasicRestResponse {
    public T data;
}
