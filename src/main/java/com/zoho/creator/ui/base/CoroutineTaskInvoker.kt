package com.zoho.creator.ui.base

/**
 * A screen that runs coroutine work through executeAsync; its loader and reload page are found in
 * its own view.
 */
interface CoroutineTaskInvoker
