/*
 * Holds the cause a failed recording reports to its listener: missing microphone permission or an
 * unknown error.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.DewRecord;

/**
 * Why a recording failed.
 */
public class FailRecorder {
    public enum FailType {
        NO_PERMISSION, UNKNOWN
    }

    private final FailType type;

    public FailRecorder(FailType type) {
        this.type = type;
    }

    public FailType getType() {
        return type;
    }
}
