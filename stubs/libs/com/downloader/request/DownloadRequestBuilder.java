/*
 * Stand-in for PRDownloader: collects the URL, target folder and file name, request headers and user
 * agent of a download.
 */
package com.downloader.request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * No connect or read timeout is set, so HttpURLConnection waits without limit. PRDownloader's
 * builder also takes timeouts and listeners for progress, pause and cancel.
 */
public class DownloadRequestBuilder {

    final String url;
    final String dirPath;
    final String fileName;
    final Map<String, String> headers = new LinkedHashMap<>();
    String userAgent;
    boolean storeInResponseFileName;

    public DownloadRequestBuilder(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequestBuilder setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public DownloadRequestBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /** Save under the file name of the response's Content-Disposition header when it gives one. */
    public DownloadRequestBuilder setStoreInResponseFileName(boolean storeInResponseFileName) {
        this.storeInResponseFileName = storeInResponseFileName;
        return this;
    }

    public DownloadRequest build() {
        return new DownloadRequest(this);
    }
}
