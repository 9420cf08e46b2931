/*
 * Stand-in for PRDownloader: starts file downloads (see request.DownloadRequest) and lists the ones
 * still running.
 */
package com.downloader;

import com.downloader.request.DownloadRequest;
import com.downloader.request.DownloadRequestBuilder;

import java.util.ArrayList;
import java.util.List;

public class PRDownloader {

    private PRDownloader() {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    /** The requests started and not yet ended. */
    public static List<DownloadRequest> getAllDownloadRequest() {
        return new ArrayList<>(DownloadRequest.runningRequests());
    }
}
