/*
 * Work polls isCancelled between steps; nothing here stops it by force.
 */
package com.zoho.creator.ui.base;

/**
 * The running task as its work sees it, so long work can stop once the task is cancelled.
 */
public interface ZCAsyncTaskHelper {

    boolean isCancelled();
}
