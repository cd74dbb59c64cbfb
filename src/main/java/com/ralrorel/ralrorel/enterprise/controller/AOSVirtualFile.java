/*
 * Models a file that exists only locally while it is uploaded or its version is checked, built
 * from a source path on disk. The constructor copies the account, box, path and name, then reads
 * the source file to fill in the dates, version and size. After that, an upload flow updates the
 * progress, task, restart count, cancel flag and upload status through the accessors.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import com.lanlenex.enterprise.AOSListener;
import com.lanlenex.enterprise.AOSProgressListener;
import com.lanlenex.enterprise.AOSRegularFile;
import com.lanlenex.enterprise.AOSTask;

import java.io.File;
import java.util.Date;

/**
 * Represents a file which is being uploaded to the server or its version is checked at this moment.
 * It is used to display the uploading process and it doesn't correspond to a real entity in the cloud.
 */
public class AOSVirtualFile extends AOSRegularFile {
    /**
     * Upload states held in status: it starts as TO_BE_UPLOADED and changes only through
     * setUploadingStatus and setErrorStatus, and no method sets it back to TO_BE_UPLOADED.
     */
    public final static int TO_BE_UPLOADED = 0;
    public final static int UPLOADING = 1;
    public final static int ERROR = 2;


    private String source = null;
    private AOSListener sender = null;
    private int restartAttempts = 0;

    private boolean isCheckVersion = false;

    private AOSProgressListener progressListener = null;
    private long progress = 0;
    private AOSTask task = null;
    private boolean isCanceled = false;

    private int status = TO_BE_UPLOADED;

    public AOSVirtualFile(String _subAccount, String _box, String _path, String _name, String _source, AOSListener _sender) {
        super();
        setSubAccount(_subAccount);
        setBox(_box);
        setPath(_path);
        setName(_name);
        setSource(_source);
        setSender(_sender);

        // Uses the field set by setSource just above, so _source must be non-null or File throws
        // NullPointerException; for a missing file, lastModified and length both return 0, giving
        // an epoch date and size 0.
        File file = new File(source);
        Date date = new Date(file.lastModified());
        // The curver and version strings both come from Date.toString of the file's last-modified
        // time, while the last backup time is the moment of construction.
        setCurver(date.toString());
        setCreated(date);
        setLastBackupDateTime(new Date());
        setModifiedDateTime(date);
        setVersion(date.toString());
        setSize(file.length());

        type = VIRTUAL_FILE;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public void setSender(AOSListener sender) {
        this.sender = sender;
    }

    public AOSListener getSender() {
        return sender;
    }

    public int getRestartAttempts() {
        return restartAttempts;
    }

    public void setRestartAttempts(int restartAttempts) {
        this.restartAttempts = restartAttempts;
    }

    public boolean isCheckVersion() {
        return isCheckVersion;
    }

    public void setCheckVersion(boolean isCheckVersion) {
        this.isCheckVersion = isCheckVersion;
    }

    public void setProgressListener(AOSProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public AOSProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgress(long progress) {
        this.progress = progress;
        // Values above 100 are stored as 100, e.g. 130 becomes 100; lower values, including
        // negatives, are kept as given.
        if (this.progress > 100) {
            this.progress = 100;
        }
    }

    public long getProgress() {
        return progress;
    }

    public AOSTask getTask() {
        return task;
    }

    public void setTask(AOSTask task) {
        this.task = task;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(boolean isCanceled) {
        this.isCanceled = isCanceled;
    }

    public void setUploadingStatus() {
        this.status = UPLOADING;
    }

    public void setErrorStatus() {
        this.status = ERROR;
    }

    public int getStatus() {
        return status;
    }

}
