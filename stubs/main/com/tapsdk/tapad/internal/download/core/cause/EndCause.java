// Stand-in for the download core's end cause (core.cause.EndCause): how a download task ended.
package com.tapsdk.tapad.internal.download.core.cause;

public enum EndCause {
    COMPLETED,
    CANCELED,
    ERROR
}
