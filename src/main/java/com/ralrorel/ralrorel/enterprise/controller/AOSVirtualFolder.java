/*
 * Models a folder that exists only while it is being uploaded, carrying an encryption key, the
 * listener that started it, a restart counter, its task and a cancel flag next to the inherited
 * folder fields. The constructor stamps it with the current time, since there is no local source
 * to read dates from.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import com.lanlenex.enterprise.AOSFolder;
import com.lanlenex.enterprise.AOSListener;
import com.lanlenex.enterprise.AOSTask;

import java.util.Date;

/**
 * Represents a folder which is being uploaded to the server at this moment.
 * It is used to display the uploading process and it doesn't correspond to a real entity in the cloud.
 */
public class AOSVirtualFolder extends AOSFolder {

    private String encryptionKey = null;
    private AOSListener sender = null;
    private int restartAttempts = 0;
    private AOSTask task = null;
    private boolean isCanceled = false;

    public AOSVirtualFolder(String _box, String _path, String _name, String _encryptionKey, AOSListener sender) {
        super();
        setBox(_box);
        setPath(_path);
        setName(_name);
        setEncryptionKey(_encryptionKey);
        setSender(sender);

        // One timestamp feeds both the modified date and the version string (via Date.toString);
        // the last backup time uses a separate new Date, so it can differ by a few milliseconds.
        Date date = new Date();
        setLastBackupDateTime(new Date());
        setModifiedDateTime(date);
        setVersion(date.toString());

        type = VIRTUAL_FOLDER;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public String getEncryptionKey() {
        return encryptionKey;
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

    public void setTask(AOSTask task) {
        this.task = task;
    }

    public AOSTask getTask() {
        return task;
    }

    public void setCanceled(boolean isCanceled) {
        this.isCanceled = isCanceled;
    }

    public boolean isCanceled() {
        return isCanceled;
    }
}
