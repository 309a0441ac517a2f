package com.ai.fly.base.repository;

/** Which of CommonService's Retrofit instances an API uses. */
public enum ServerApiType {
    PHP, WUP, OTHER
}
