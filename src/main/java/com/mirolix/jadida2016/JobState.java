package com.mirolix.jadida2016;

/**
 * The state of a playlist read, write or expansion.
 */
public enum JobState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
