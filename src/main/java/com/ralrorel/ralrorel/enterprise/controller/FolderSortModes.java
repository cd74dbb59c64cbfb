package com.ralrorel.ralrorel.enterprise.controller;

/**
 * This enum contains possible sort modes.
 */
public enum FolderSortModes {
    /** All folders appear first and then all files. */
    FOLDERFIRST,
    /** All the items are sorted alphabetically. */
    ALPHABETICALLY
}
