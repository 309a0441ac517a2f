package com.ai.fly.base.repository;

/** Which of CommonService's cache factories to use. */
public enum CacheType {
    JSON, DEFAULT
}
