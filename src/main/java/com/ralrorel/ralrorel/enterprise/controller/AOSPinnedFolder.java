/*
 * Folder counterpart of the pinned file: adds an encryption key, local path, local name and a
 * status string to the inherited folder fields, each held as a plain value with a setter and
 * getter and no validation.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import com.lanlenex.enterprise.AOSFolder;

/**
 * Represents a pinned folder.
 */
public class AOSPinnedFolder extends AOSFolder {
    private String encryptionKey = null;
    private String localPath = null;
    private String localName = null;
    private String status = null;

    public AOSPinnedFolder() {
        super();
        // Runs after super(), so the inherited type field holds PINNED_FOLDER.
        type = PINNED_FOLDER;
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

}
