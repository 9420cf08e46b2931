package com.zoho.creator.ui.base.interfaces

/**
 * The application's AI search, handed out by UIProjectHelper.getZiaSearchHelper.
 */
interface ZiaSearchHelper
