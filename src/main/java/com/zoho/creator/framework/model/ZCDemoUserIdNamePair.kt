package com.zoho.creator.framework.model

/** The id and name of a demo user an application can be viewed as. */
open class ZCDemoUserIdNamePair(val id: String, val name: String)
