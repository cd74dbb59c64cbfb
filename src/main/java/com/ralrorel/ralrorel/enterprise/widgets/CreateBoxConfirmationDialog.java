package com.ralrorel.ralrorel.enterprise.widgets;

/**
 * Confirmation for creating the sync box. FileBrowserController only keeps a reference to it.
 */
public class CreateBoxConfirmationDialog {
}
