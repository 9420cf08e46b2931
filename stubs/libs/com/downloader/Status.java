/*
 * Stand-in for PRDownloader (a download library that no registry here serves, used by the app in a
 * modified form): the states of a download request.
 */
package com.downloader;

public enum Status {
    QUEUED,
    RUNNING,
    COMPLETED,
    CANCELLED,
    ERROR
}
