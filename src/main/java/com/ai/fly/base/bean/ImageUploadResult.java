package com.ai.fly.base.bean;

/** The upload server's answer for one image; msg says why it failed. */
public class ImageUploadResult extends BasicRestResponse {
}
