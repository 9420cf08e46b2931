package com.zoho.creator.ui.base;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an int that says how a task shows a network error (700: the reload page).
 */
@Retention(RetentionPolicy.SOURCE)
public @interface NetworkErrorType {
}
