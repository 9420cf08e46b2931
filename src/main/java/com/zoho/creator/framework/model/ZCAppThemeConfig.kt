package com.zoho.creator.framework.model

/** The theme settings an application comes with. */
class ZCAppThemeConfig
