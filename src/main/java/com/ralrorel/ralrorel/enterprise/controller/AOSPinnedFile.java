/*
 * Holds the local-side state of a pinned file on top of the regular file fields: an encryption
 * key, local path and name, a free-form status string, an int download status and an associated
 * task. Each field is a plain value behind a setter and getter with no checks or side effects, so
 * callers keep them consistent.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import com.lanlenex.enterprise.AOSRegularFile;
import com.lanlenex.enterprise.AOSTask;

/**
 * Represents a pinned file.
 */
public class AOSPinnedFile extends AOSRegularFile {
    private String encryptionKey = null;

    private String localPath = null;
    private String localName = null;

    private String status = null;

    public static int DOWNLOAD_STATUS_TO_BE_DOWNLOADED = 0;
    public static int DOWNLOAD_STATUS_IN_PROGRESS      = 1;
    public static int DOWNLOAD_STATUS_ERROR            = 2;
    public static int DOWNLOAD_STATUS_FINISHED         = 3;
    /**
     * Starts at DOWNLOAD_STATUS_TO_BE_DOWNLOADED; setDownloadStatus stores any int as given, so
     * callers should pass one of the four constants above.
     */
    private int downloadStatus = DOWNLOAD_STATUS_TO_BE_DOWNLOADED;

    private AOSTask task = null;

    public AOSPinnedFile() {
        super();
        // Assigned after super(), so the inherited type field ends up as PINNED_FILE.
        type = PINNED_FILE;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getLocalName() {
        return localName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setTask(AOSTask task) {
        this.task = task;
    }

    public AOSTask getTask() {
        return task;
    }
}
