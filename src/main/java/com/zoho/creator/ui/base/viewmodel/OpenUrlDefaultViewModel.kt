package com.zoho.creator.ui.base.viewmodel

import android.app.Application

/**
 * The view model an open-URL fetch runs in when its screen gives none.
 */
class OpenUrlDefaultViewModel(application: Application) : BaseViewModel(application)
