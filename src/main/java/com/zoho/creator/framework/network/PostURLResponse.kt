/*
 * Carries a response body string along with its HTTP status code.
 */
package com.zoho.creator.framework.network

class PostURLResponse(var response: String, val statusCode : Int, map : Map<String, MutableList<String>>?)
