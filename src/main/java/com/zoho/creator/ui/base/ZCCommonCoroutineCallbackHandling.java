/*
 * Three callbacks, one per state, each given the call's AsyncProperties; onError also receives the
 * ZCException that ended the call.
 */
package com.zoho.creator.ui.base;

import com.zoho.creator.framework.exception.ZCException;

/**
 * What a screen adds to the default handling of its view model's loading, success and error states.
 */
public interface ZCCommonCoroutineCallbackHandling {

    void onLoading(AsyncProperties asyncProperties);

    void onSuccess(AsyncProperties asyncProperties);

    void onError(AsyncProperties asyncProperties, ZCException exception);
}
