/*
 * Manages the app's media files on device storage. It creates the per-type folders, clears caches,
 * writes bitmaps and download streams to files, and deletes or measures files and folders. For
 * report images, getFilePathFromDownloadImageURLForSummary turns a download URL into a local file
 * path, or into null when the image must not be kept. The store, lookup and delete methods all
 * call it, so one URL always maps to the same cached file. Results are kept inside their target
 * folder by canonical-path checks, as are unzip's entries. The class has no fields; the file
 * system is the only state shared between calls.
 */
package com.zoho.creator.ui.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import com.zoho.creator.framework.model.components.form.ZCField;
import com.zoho.creator.framework.model.components.form.ZCFieldType;
import com.zoho.creator.framework.utils.ZOHOCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds static helpers only, so callers never create an instance.
 */
public class StorageUtil {

    /**
     * Builds every folder name from a string resource formatted with the app label, under the
     * app-specific external files directory. Calling this again is harmless, because each folder
     * is created only when it is missing.
     */
    public static void init(Context context) {
        try {
            // A single catch covers all the steps, so an exception here or in any later step stops
            // the setup at that point and the remaining folders are not created.
            String app_name = context.getString(context.getApplicationInfo().labelRes);
            File filesDir = context.getExternalFilesDir(null);
            File audioDir = new File(filesDir, context.getResources().getString(R.string.filelocation_folder_label_audio, new Object[]{app_name}));
            if (!audioDir.exists()) {
                audioDir.mkdirs();
            }
            // mkdirs also creates the photo folder itself, because "original" sits beneath it.
            File photodir = new File(filesDir, context.getResources().getString(R.string.filelocation_folder_label_photo, new Object[]{app_name}) + File.separator + "original");
            if (!photodir.exists()) {
                photodir.mkdirs();
            }
            File videoDir = new File(filesDir, context.getResources().getString(R.string.filelocation_folder_label_video, new Object[]{app_name}));
            if (!videoDir.exists()) {
                videoDir.mkdirs();
            }
            File fileDir = new File(filesDir, context.getResources().getString(R.string.filelocation_folder_label_file, new Object[]{app_name}));
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            // This images folder is emptied on every init rather than created, so files cached in
            // it last only until the next start.
            File zohoimagesDir = new File(filesDir, context.getResources().getString(R.string.filelocation_folder_label_photo, new Object[]{app_name}) + File.separator + context.getResources().getString(R.string.filelocation_folder_label_zohocreatorimages, new Object[]{app_name}));
            if (zohoimagesDir.exists()) {
                ZCBaseUtil.deleteFilesInFolder(zohoimagesDir);
            }
            // Unlike getShareImageDummyStorageFolder, this share_dummy folder is under internal
            // files storage, not the external cache.
            File shareDummyDir = new File(context.getFilesDir(), "share_dummy");
            if (!shareDummyDir.exists()) {
                shareDummyDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The internal cache is cleared recursively. The external cache gets one delete per top-level
     * entry, and File.delete fails on a non-empty directory, so a subfolder that has files (such
     * as share_dummy) survives.
     */
    public static void clearCacheDirectory(Context context) {
        clearInternalCacheDirectory(context);
        File externalCache = context.getExternalCacheDir();
        if (externalCache != null) {
            File files[] = externalCache.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Only builds the path and makes sure the folder exists; the file itself is not created.
     * fileName is appended as given.
     */
    public static String getShareImageDummyStorageFolder(Context context, String fileName) {
        File shareDummyDir = new File(context.getExternalCacheDir(), "share_dummy");
        if (!shareDummyDir.exists()) {
            shareDummyDir.mkdirs();
        }
        return shareDummyDir + File.separator + fileName;
    }

    /**
     * The relative location from ZCBaseUtil is appended directly, with no separator inserted
     * between the two parts.
     */
    public static String getReportSummaryImageDownloadLocation(Context context) {
        return context.getExternalFilesDir(null) + ZCBaseUtil.getPhotoFileRootDownloadLocation(context);
    }

    public static String getInternalStoargePathForPhoto(Context context) {
        return context.getFilesDir() + ZCBaseUtil.getInternalStorageImagePathForReport(context);
    }

    /**
     * Only MEDIA_MOUNTED counts as writable; for example, MEDIA_MOUNTED_READ_ONLY returns false.
     */
    static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites storagePath with a JPEG at quality 100. The write is skipped whenever external
     * storage is not mounted, even if storagePath points to internal storage. Errors are logged,
     * and the stream is closed in finally.
     */
    public static void writeImageToFile(String storagePath, Bitmap bitmap) {
        FileOutputStream fileoutput = null;
        try {
            if (!isExternalStorageWritable()) {
                Log.d("STORAGE", "External storage not writable");
                return;
            }
            fileoutput = new FileOutputStream(storagePath, false);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileoutput);
            fileoutput.flush();
        } catch (FileNotFoundException e) {
            Log.e("STORAGE", e.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fileoutput != null) {
                try {
                    fileoutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void writeImageStreamToFile(String storagePath, InputStream imageStream) throws InterruptedIOException {
        FileOutputStream file = null;
        try {
            if (!isExternalStorageWritable()) {
                Log.d("STORAGE", "External storage not writable");
                return;
            }
            // Data goes to a temporary file first and is then renamed into place
            File tmpFile = new File(storagePath + ".temp");
            // Removes a temp file left behind by an earlier run that stopped partway, so the copy
            // starts from an empty file.
            if (tmpFile.exists()) {
                tmpFile.delete();
                tmpFile = new File(storagePath + ".temp");
            }
            file = new FileOutputStream(tmpFile, false);
            // Copies in 8 KB chunks until read returns -1. imageStream is not closed here; the
            // caller owns it.
            byte[] bytes = new byte[8192];
            while (true) {
                int count = imageStream.read(bytes);
                if (count == -1) {
                    break;
                }
                file.write(bytes, 0, count);
            }
            // The result of renameTo is not checked. If the rename fails, only the .temp file
            // remains and storagePath does not exist, which the store method below detects with
            // exists() and reports as null.
            new File(storagePath + ".temp").renameTo(new File(storagePath));
        } catch (FileNotFoundException e) {
            Log.e("STORAGE", e.getMessage());
        } catch (InterruptedIOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing when the path does not exist. The boolean result of delete is ignored.
     */
    public static void deleteFile(String targerFilePath) {
        try {
            File file = new File(targerFilePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when conn is null, when the URL maps to no local path, or when the store fails
     * with an IOException. Otherwise it returns a stream over the stored copy, which the caller
     * must close.
     */
    public static InputStream storeSummaryImageFromInputStreamAndGetFileInputStream(Context context, HttpURLConnection conn, String sharedBy, boolean downloadFilesToInternalStorage) throws InterruptedIOException {
        if (conn == null) {
            return null;
        }
        try {
            // The path is worked out from the connection's URL, so later lookups made with the
            // same URL find this file.
            String filepath = getFilePathFromDownloadImageURLForSummary(context, conn.getURL(), sharedBy, downloadFilesToInternalStorage);
            if (filepath != null) {
                return storeSummaryImageFromInputStreamAndGetFileInputStream(context, conn.getInputStream(), filepath);
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the stream to filePath, then reopens the stored file. The source stream is closed
     * only once the stored file exists and has been opened.
     */
    public static InputStream storeSummaryImageFromInputStreamAndGetFileInputStream(Context context, InputStream inputStream, String filePath) throws InterruptedIOException {
        if (filePath != null) {
            try {
                writeImageStreamToFile(filePath, inputStream);
                File file = new File(filePath);
                // A missing file here means the write was skipped (storage not mounted) or the
                // rename did not happen.
                if (!file.exists()) {
                    return null;
                }
                FileInputStream fin = new FileInputStream(file);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return fin;
            } catch (InterruptedIOException e) {
                e.printStackTrace();
                throw e;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Reads a previously stored image without any network access; returns null when the URL maps
     * to no path or nothing is stored there yet.
     */
    public static InputStream getSummaryImageFileInputStreamIfAvailable(Context context, URL conn, String sharedBy, boolean downloadFilesToInternalStorage) {
        return getImageFileInputStreamIfAvailable(getFilePathFromDownloadImageURLForSummary(context, conn, sharedBy, downloadFilesToInternalStorage));
    }

    /**
     * Returns null for a null path, a missing file, or a failure while opening.
     */
    public static InputStream getImageFileInputStreamIfAvailable(String imagePath) {
        if (imagePath != null) {
            try {
                File file = new File(imagePath);
                if (file.exists()) {
                    return new FileInputStream(file);
                }
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Removes the cached copy for a URL, using the same mapping the store used.
     */
    public static void deleteSummaryImageStoredFromInputStrean(Context context, URL conn, String sharedBy, boolean downloadFilesToInternalStorage) {
        try {
            String filepath = getFilePathFromDownloadImageURLForSummary(context, conn, sharedBy, downloadFilesToInternalStorage);
            if (filepath != null) {
                deleteFile(filepath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decides whether a download URL's image is cached and where. A null return means the image is
     * not stored locally.
     */
    public static String getFilePathFromDownloadImageURLForSummary(Context context, URL conn, String sharedBy, boolean downloadFilesToInternalStorage) {
        // Only URLs whose path contains DownloadFileFromMig or ends with /downloadfile qualify.
        // Below API 29 (Q), the WRITE_EXTERNAL_STORAGE permission is also required.
        if (conn == null || !(conn.getPath().contains("DownloadFileFromMig") || conn.getPath().endsWith("/downloadfile")) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && PermissionChecker.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PermissionChecker.PERMISSION_DENIED)) {
            return null;
        }
        String filePath = null;
        String size = null;
        String linkName = null;
        String viewName = null;
        String query = conn.getQuery();
        String[] paramArray = null;
        String sharedByInUrl = null;
        String isannotation = null;
        String imagetype = null;
        if (query != null) {
            // Splits the raw query on a literal "&". Values are used as they appear in the URL,
            // without decoding, and a repeated parameter keeps its last value.
            paramArray = query.split(Pattern.quote("&"));
            if (conn.getPath().endsWith("/downloadfile")) {
                // Example: "/x/owner/app/y/view/downloadfile" splits into "", "x", "owner", "app",
                // "y", "view", "downloadfile", giving sharedBy "owner", link "app" and view
                // "view". A sharedBy query parameter read later in the loop replaces the owner
                // taken from the path.
                String[] path_seg = conn.getPath().split("/");
                if (path_seg.length >= 6) {
                    sharedByInUrl = path_seg[2];
                    linkName = path_seg[3];
                    viewName = path_seg[5];
                }
                for (String queryParam : paramArray) {
                    // In this branch, a non-empty filepath value keeps everything after the first
                    // "=", leading slash included. For example, "filepath=/dir/a.jpg" gives
                    // "/dir/a.jpg".
                    if (!queryParam.startsWith("filepath=") || queryParam.length() <= 9) {
                        if (queryParam.startsWith("size=") && queryParam.length() > 5) {
                            size = queryParam.substring(queryParam.indexOf("=") + 1);
                        } else if (queryParam.startsWith("sharedBy=") && queryParam.length() > 9) {
                            sharedByInUrl = queryParam.substring(queryParam.indexOf("=") + 1);
                        } else if (queryParam.startsWith("isannotation=") && queryParam.length() > 13) {
                            isannotation = queryParam.substring(queryParam.indexOf("=") + 1);
                        } else if (queryParam.startsWith("imagetype=") && queryParam.length() > 10) {
                            imagetype = queryParam.substring(queryParam.indexOf("=") + 1);
                        }
                    } else {
                        filePath = queryParam.substring(queryParam.indexOf("=") + 1);
                    }
                }
            } else {
                for (String queryParam : paramArray) {
                    // Here the value must start with "/" and is cut after its first slash, so
                    // "filepath=/dir/a.jpg" gives "dir/a.jpg", and "filepath=a.jpg" is ignored.
                    if (queryParam.startsWith("filepath=/") && queryParam.length() > 10) {
                        filePath = queryParam.substring(queryParam.indexOf("/") + 1);
                    } else if (queryParam.startsWith("size=") && queryParam.length() > 5) {
                        size = queryParam.substring(queryParam.indexOf("=") + 1);
                    } else if (queryParam.startsWith("appLinkName=") && queryParam.length() > 12) {
                        linkName = queryParam.substring(queryParam.indexOf("=") + 1);
                    } else if (queryParam.startsWith("viewLinkName=") && queryParam.length() > 13) {
                        viewName = queryParam.substring(queryParam.indexOf("=") + 1);
                    } else if (queryParam.startsWith("sharedBy=") && queryParam.length() > 9) {
                        sharedByInUrl = queryParam.substring(queryParam.indexOf("=") + 1);
                    } else if (queryParam.startsWith("isannotation=") && queryParam.length() > 13) {
                        isannotation = queryParam.substring(queryParam.indexOf("=") + 1);
                    } else if (queryParam.startsWith("imagetype=") && queryParam.length() > 10) {
                        imagetype = queryParam.substring(queryParam.indexOf("=") + 1);
                    }
                }
            }
        }
        // For this fixed owner name, whether it comes from the URL or from the current view's app
        // owner, the image is never cached locally.
        if ("developerzohomynt".equals(sharedByInUrl) || (ZOHOCreator.INSTANCE.getCurrentView() != null && "developerzohomynt".equals(ZOHOCreator.INSTANCE.getCurrentView().getAppOwner()))) {
            return null;
        }
        String downloadLocation = null;
        // Non-annotated original images are excluded: by their imagetype, or by a filepath ending
        // "_nonAnnotatedOrigImg" when isannotation is "true".
        if ("nonAnnotatedOrigImg".equals(imagetype)) {
            return null;
        }
        if ("true".equals(isannotation) && filePath != null && filePath.endsWith("_nonAnnotatedOrigImg")) {
            return null;
        }
        // A path of one character, such as "/", is rejected along with a missing path.
        if (filePath == null || filePath.length() <= 1) {
            return null;
        }
        int extensionStartIndex = filePath.lastIndexOf(".");
        downloadLocation = getReportSummaryImageDownloadLocation(context);
        // External storage is used unless the file is absent there and either already exists
        // internally or the caller asks for internal storage. A file already present externally
        // stays external even when the flag is true.
        if (!new File(downloadLocation + filePath).exists() && (new File(getInternalStoargePathForPhoto(context) + filePath).exists() || downloadFilesToInternalStorage)) {
            downloadLocation = getInternalStoargePathForPhoto(context);
        }
        // The chosen folder is created before the containment check, so it can exist even when
        // null is returned.
        File downloadLocationFile = new File(downloadLocation);
        if (!downloadLocationFile.exists()) {
            downloadLocationFile.mkdirs();
        }
        // Handles names with no usable extension: no dot (index -1), a dot as the first character
        // (index 0), or a dot as the last character. These get the plain path, with no size
        // suffix.
        if (extensionStartIndex <= 0 || extensionStartIndex >= filePath.length() - 1) {
            if (!isWithinFolder(downloadLocation, downloadLocation + filePath)) {
                return null;
            }
            return downloadLocation + filePath;
        }
        // Size "1310" inserts "_1310" before the extension. For example, "/img.jpg" becomes the
        // location plus "/img_1310.jpg", and any other size keeps "/img.jpg".
        if (size != null && size.equals("1310")) {
            filePath = downloadLocation + filePath.substring(0, extensionStartIndex) + "_" + 1310 + filePath.substring(extensionStartIndex);
        } else if (size == null || !size.equals("1310")) {
            filePath = downloadLocation + filePath;
        } else {
            filePath = downloadLocation + filePath.substring(0, extensionStartIndex) + "_" + 1310 + filePath.substring(extensionStartIndex);
        }
        // Rejects names with segments such as "/../x.jpg" that resolve outside the chosen folder.
        if (!isWithinFolder(downloadLocation, filePath)) {
            return null;
        }
        return filePath;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The added separator stops a sibling with a
     * common prefix from matching: for folder "/a/photos", "/a/photos2/x" fails because
     * "/a/photos/" is not its prefix. The folder itself also fails, and an IOException counts as
     * outside.
     */
    private static boolean isWithinFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * URLs of other hosts are returned unchanged. A creator URL, a stored file path (starting
     * with "/", such as "/f1001_photo.jpg") or a bare file name keeps only its last path segment,
     * placed in the folder for the field type.
     */
    public static String getFilePathForMediaField(Context context, ZCField field, String downLoadLoc) {
        String filePath = downLoadLoc;
        if (!filePath.contains("://" + ZOHOCreator.getCreatorExportServerDomain())) {
            // A value is returned unchanged only when it names neither server domain, does not
            // start with "/", and contains a "/", as an outside link does.
            if (!(filePath.contains("://" + ZCBaseUtil.getCreatorServerDomainWithPrefix()) || filePath.startsWith("/") || !filePath.contains("/"))) {
                return filePath;
            }
        }
        // Keeps the last path segment. split drops trailing empty strings, so "a/b/" yields "b".
        String[] fullPath = filePath.split("/");
        filePath = fullPath[fullPath.length - 1];
        // IMAGE fields use the same "_1310" name the summary store writes for size 1310. For
        // example, "f1001_photo.jpg" becomes the photo location plus "f1001_photo_1310.jpg".
        // SIGNATURE adds no suffix.
        if (field.getType().equals(ZCFieldType.IMAGE)) {
            int dotIndex = filePath.lastIndexOf(".");
            if (dotIndex != -1) {
                return getReportSummaryImageDownloadLocation(context) + filePath.substring(0, dotIndex) + "_" + 1310 + filePath.substring(dotIndex);
            }
            return getReportSummaryImageDownloadLocation(context) + filePath;
        } else if (field.getType().equals(ZCFieldType.SIGNATURE)) {
            return getReportSummaryImageDownloadLocation(context) + filePath;
        } else {
            // FILE_UPLOAD files map into the file download folder. Every other type returns the
            // original input, not the trimmed segment.
            if (field.getType().equals(ZCFieldType.FILE_UPLOAD)) {
                return context.getExternalFilesDir(null) + ZCBaseUtil.getFileDownloadLocation(context) + filePath;
            }
            return downLoadLoc;
        }
    }

    /**
     * Removes legacy folders at the external storage root, only when WRITE_EXTERNAL_STORAGE is
     * granted. Failures are logged and reported to analytics as non-fatal.
     */
    public static void deleteOldFileDirectories(Context context) {
        try {
            if (PermissionChecker.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PermissionChecker.PERMISSION_GRANTED) {
                String app_name = context.getString(context.getApplicationInfo().labelRes);
                File cameraModuleFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Zoho Creator Camera");
                File photoDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + app_name + File.separator + "Photo");
                File audioDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + app_name + File.separator + "Audio");
                File videoDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + app_name + File.separator + "Video");
                File fileDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + app_name + File.separator + "File");
                File cameraDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + app_name + File.separator + "Zoho Creator Camera");
                File profileDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + app_name + File.separator + "Profile");
                File tempDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + app_name + File.separator + "Temp");
                File photoOriginalDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + app_name + File.separator + "Photo" + File.separator + "original");
                File photoZohoCreatorDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + app_name + File.separator + "Photo" + File.separator + "Zoho Creator Photos");
                // Deleting the photo folder first also removes its "original" and "Zoho Creator
                // Photos" subfolders, so the later calls for them find nothing. That is fine,
                // because the helper skips missing paths.
                deleteFileOrDirectoryIfExists(photoDirectory);
                deleteFileOrDirectoryIfExists(audioDirectory);
                deleteFileOrDirectoryIfExists(videoDirectory);
                deleteFileOrDirectoryIfExists(fileDirectory);
                deleteFileOrDirectoryIfExists(cameraDirectory);
                deleteFileOrDirectoryIfExists(profileDirectory);
                deleteFileOrDirectoryIfExists(tempDirectory);
                deleteFileOrDirectoryIfExists(cameraModuleFolder);
                deleteFileOrDirectoryIfExists(photoOriginalDirectory);
                deleteFileOrDirectoryIfExists(photoZohoCreatorDirectory);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZOHOCreator.INSTANCE.getMobileInterface().addJAnalyticsNonFatelException("Delete Old Directories", e);
        }
    }

    /**
     * Deletes depth-first, children before parents, because File.delete fails on a non-empty
     * directory. Null or missing input does nothing, and delete results are ignored.
     */
    public static void deleteFileOrDirectoryIfExists(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] subfiles = file.listFiles();
                if (subfiles != null) {
                    for (int len = 0; len < subfiles.length; len++) {
                        deleteFileOrDirectoryIfExists(subfiles[len]);
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * Adds up file lengths recursively. A missing directory gives 0, and a folder whose listing
     * returns null adds nothing.
     */
    public static long getSizeOfDir(File dir) {
        long siz = 0;
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        siz += getSizeOfDir(files[i]);
                    } else {
                        siz += files[i].length();
                    }
                }
            }
            return siz;
        }
        return 0;
    }

    /**
     * Uses decimal megabytes (1,000,000 bytes) and truncates: 2,500,000 bytes gives 2, and
     * anything under 1,000,000 gives 0.
     */
    public static long getSizeOfDirInMB(File dir) {
        return (long) (((float) getSizeOfDir(dir)) / 1000000.0f);
    }

    /**
     * Null-tolerant wrapper that deletes the directory and everything in it.
     */
    public static void deleteMediaCacheFilesFromInternalStorage(File internalDirectory) {
        if (internalDirectory != null) {
            deleteFileOrDirectoryIfExists(internalDirectory);
        }
    }

    /**
     * Decoding and scaling are left to ZCBaseUtil. The stream is closed in finally after decoding,
     * and a missing file gives null.
     */
    public static Bitmap downloadBitmapFromFile(File file, boolean addResolution) {
        FileInputStream fint = null;
        try {
            fint = new FileInputStream(file);
            return ZCBaseUtil.scaleAndDecodeBitmapStream(fint, addResolution);
        } catch (FileNotFoundException e) {
            Log.e("STORAGE", e.getMessage());
            return null;
        } finally {
            if (fint != null) {
                try {
                    fint.close();
                } catch (Exception ex) {
                    Log.e("", ex.getMessage());
                }
            }
        }
    }

    /**
     * Same as the String overload, for a File; the delete result is ignored.
     */
    public static void deleteFile(File path) {
        try {
            if (path.exists()) {
                path.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each entry of the internal cache is deleted recursively, so subfolders are removed as well,
     * unlike the external cache pass above.
     */
    private static void clearInternalCacheDirectory(Context context) {
        File internalCache = context.getCacheDir();
        if (internalCache != null && internalCache.exists()) {
            File files[] = internalCache.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    deleteFileOrDirectoryIfExists(files[i]);
                }
            }
        }
    }

    /**
     * Extracts every file entry, creating folders as needed. Any exception is logged and ends the
     * extraction, and files already written are left in place.
     */
    public static void unzip(File zipFile, File targetDirectory) {
        try {
            if (!targetDirectory.isDirectory()) {
                targetDirectory.mkdirs();
            }
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            try {
                // Entries resolving outside the target directory are skipped
                String canonicalTarget = targetDirectory.getCanonicalPath() + File.separator;
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    String absolutezipoutputpath = targetDirectory.getAbsolutePath() + File.separator + entry.getName();
                    // Entry names such as "../x" resolve outside the target and are skipped
                    // without being written.
                    if (!new File(absolutezipoutputpath).getCanonicalPath().startsWith(canonicalTarget)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        File entryDir = new File(absolutezipoutputpath);
                        if (!entryDir.isDirectory()) {
                            entryDir.mkdirs();
                        }
                        continue;
                    }
                    // Parent folders are created because an archive may list a file before its
                    // directory entry, or have no directory entry at all.
                    File parentDir = new File(absolutezipoutputpath).getParentFile();
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    FileOutputStream fout = new FileOutputStream(absolutezipoutputpath, false);
                    try {
                        byte[] buffer = new byte[12288];
                        int size;
                        // read returns -1 at the end of the current entry; closeEntry then moves
                        // the stream on to the next one.
                        while ((size = zin.read(buffer)) >= 0) {
                            fout.write(buffer, 0, size);
                        }
                        zin.closeEntry();
                    } finally {
                        fout.close();
                    }
                }
            } finally {
                zin.close();
            }
        } catch (Exception e) {
            Log.e("Storage", "Unable to unzip file", e);
        }
    }
}
