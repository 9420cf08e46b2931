/*
 * Stand-in for PRDownloader: one file download. start() fetches the URL with HttpURLConnection on a
 * background thread into dirPath/fileName, counting the bytes, and tells the listener on the main
 * thread; cancel() stops it and removes the partial file.
 */
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadRequest {

    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final List<DownloadRequest> running = new ArrayList<>();
    private static final Pattern FILE_NAME = Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    private final DownloadRequestBuilder builder;
    private final int downloadId;
    private String fileName;
    private volatile Status status = Status.QUEUED;
    /**
     * Progress can only be polled here through getDownloadedBytes and getTotalBytes. PRDownloader
     * also reports it to an OnProgressListener set on the request builder.
     */
    private volatile long downloadedBytes;
    private volatile long totalBytes;
    private volatile boolean cancelled;

    DownloadRequest(DownloadRequestBuilder builder) {
        this.builder = builder;
        this.fileName = builder.fileName;
        this.downloadId = nextId.getAndIncrement();
    }

    public static Collection<DownloadRequest> runningRequests() {
        synchronized (running) {
            return new ArrayList<>(running);
        }
    }

    /**
     * This stub writes straight into dirPath/fileName and starts from zero on every call,
     * overwriting what is there. PRDownloader instead writes to a temporary file that it renames
     * when the download completes, and it can pause and resume from the bytes already saved.
     */
    public int start(final OnDownloadListener listener) {
        synchronized (running) {
            running.add(this);
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download(listener);
            }
        }, "download-" + downloadId);
        thread.start();
        return downloadId;
    }

    private void download(final OnDownloadListener listener) {
        status = Status.RUNNING;
        HttpURLConnection connection = null;
        File file = new File(builder.dirPath, fileName);
        try {
            connection = (HttpURLConnection) new URL(builder.url).openConnection();
            if (builder.userAgent != null) {
                connection.setRequestProperty("User-Agent", builder.userAgent);
            }
            for (Map.Entry<String, String> header : builder.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                finish(listener, new Error(true, false, "HTTP " + code));
                return;
            }
            totalBytes = connection.getContentLengthLong();
            if (builder.storeInResponseFileName) {
                String disposition = connection.getHeaderField("Content-Disposition");
                Matcher matcher = disposition == null ? null : FILE_NAME.matcher(disposition);
                if (matcher != null && matcher.find()) {
                    fileName = new File(matcher.group(1).trim()).getName();
                    file = new File(builder.dirPath, fileName);
                    final String responseFileName = fileName;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFileNameFromResponseObtained(responseFileName);
                            }
                        }
                    });
                }
            }
            File dir = new File(builder.dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    downloadedBytes += read;
                }
            }
            if (cancelled) {
                file.delete();
                finish(listener, null);
                return;
            }
            if (totalBytes <= 0) {
                totalBytes = downloadedBytes;
            }
            finish(listener, null);
        } catch (IOException e) {
            file.delete();
            finish(listener, new Error(false, true, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A cancelled download tells the listener nothing in this stub. PRDownloader reports
     * cancellation to an OnCancelListener set on the builder, which this stub has no way to take.
     */
    private void finish(final OnDownloadListener listener, final Error error) {
        status = cancelled ? Status.CANCELLED : error == null ? Status.COMPLETED : Status.ERROR;
        synchronized (running) {
            running.remove(this);
        }
        if (cancelled || listener == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onDownloadComplete();
                } else {
                    listener.onError(error);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void cancel() {
        cancelled = true;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDirPath() {
        return builder.dirPath;
    }
}
