/*
 * Wraps an HTTP status and body for return to a JS widget. getWidgetResponse passes a non-blank
 * body through on status 200 and otherwise returns "{}" in Base64. getErrorDescription builds a
 * JSON object with status and statusText for codes other than 200.
 */
package com.zoho.creator.framework.model.components.page

import android.util.Base64
import com.zoho.creator.framework.utils.ZOHOCreator
import org.json.JSONObject

class ZCJSWidgetResponse(private val responseBody:String? = "",private val statusCode:Int = 0) {

	fun getErrorDescription(encodeString:Boolean):String{
		var errorDescription = ""
		// On status 200 the description stays empty, and is still encoded if requested.
		if(statusCode != 200){
			val errorJSON = JSONObject()
			errorJSON.put("status",statusCode)
			errorJSON.put("statusText","${responseBody ?: ""}")
			errorDescription = errorJSON.toString()
		}
		if(encodeString){
			return ZOHOCreator.getBase64EncodedString(errorDescription,2)
		}
		return errorDescription
	}

	fun getWidgetResponse():String{
		if(statusCode == 200 && responseBody != null && !responseBody.isBlank()){
			return responseBody
		}
		val base64String = Base64.encode("{}".toByteArray(),Base64.NO_WRAP)
		return String(base64String)
	}
}
