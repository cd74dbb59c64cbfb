package com.ralrorel.ralrorel.enterprise.controller;

import android.os.Handler;

/**
 * A helper interface for owners of handlers.
 */
public interface AOSHandlerOwner {
    /**
     * Implemented by classes that expose a handler and report whether their loop is running.
     */
    boolean isLoopInProgress();
    Handler getHandler();
}
