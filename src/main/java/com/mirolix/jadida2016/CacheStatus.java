/*
 * The lifecycle values of a cache record; every new record starts at NONE.
 */
package com.mirolix.jadida2016;

/**
 * The state of one cache record. A URL with no record reads as NONE.
 */
public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR
}
