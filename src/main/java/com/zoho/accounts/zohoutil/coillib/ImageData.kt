/*
 * Holds the URL of one image to load.
 */
package com.zoho.accounts.zohoutil.coillib

class ImageData(val imageUrl: String)
