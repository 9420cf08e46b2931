package com.zoho.accounts.zohoutil.coillib

/**
 * The one header an image request carries, such as its Authorization.
 */
class HeaderData(val headerKey: String, val headerValue: String)
