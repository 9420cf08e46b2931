/*
 * Stand-in for PRDownloader: told on the main thread how a download ended; in the app's modified form
 * also the file name the server's response gave.
 */
package com.downloader;

public interface OnDownloadListener {

    void onDownloadComplete();

    void onFileNameFromResponseObtained(String fileName);

    void onError(Error error);
}
