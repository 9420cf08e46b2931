package com.zoho.creator.framework.model.components.page

import android.util.Base64
import android.util.Base64InputStream
import com.zoho.creator.framework.utils.ReaderInputStream
import java.io.InputStream
import java.io.StringReader

/**
 * The constructor is private, so instances come only from getInstance.
 */
class ZCJSWidgetRequest private constructor(val host:String,val path:String,val params:String?,val requestBody:String?,val method:String,val requestId:String,val operationType:String){

	var fileInputStream: InputStream? = null
		private set
	var fileName = ""
		private set

	init {
		if(operationType == "upload"){
			val data = requestBody
			if(data != null){
				fileName = data
			}
		}
	}

	fun setFileData(fileData:String){
		val indexOfComma = fileData.indexOf(",")
		val stringReader = StringReader(fileData)
		// Skips past the first comma, such as a data-URL header; with no comma indexOf gives -1,
		// so skip(0) decodes the whole string.
		stringReader.skip((indexOfComma+1).toLong())
		fileInputStream = Base64InputStream(ReaderInputStream(stringReader, "UTF-8"), Base64.NO_WRAP)
	}

	companion object{
		fun getInstance(url:String):ZCJSWidgetRequest?{
			if(url.startsWith("zcprotocol://") && 13 < url.length){
				var appName:String = ""
				var path:String = ""
				var params:String? = null
				var method:String = "GET"
				var requestBody:String? = null
				var requestId:String = "-1"
				var operationType:String = "data"
				// Trailing empty segments are dropped; missing segments keep the defaults above
				// ("GET", "-1", "data"), and segments past index 6 are ignored.
				val splittedData = url.substring(13).split("--ZCSeparator--").dropLastWhile { it.isEmpty() }
				for((index,value) in splittedData.withIndex()){
					when(index){
						0 ->{
							var tempAppName:String = value
							// "app" becomes "app/"; an empty host stays empty.
							if(tempAppName.isNotEmpty() && !tempAppName.endsWith("/")){
								tempAppName = "$tempAppName/"
							}
							appName = tempAppName
						}
						1 -> {
							requestId = value
						}
						2-> {
							operationType = value
						}
						3 -> {
							var tempPath:String = value
							if(tempPath.startsWith("/")){
								tempPath = tempPath.substring(1)
							}
							if(tempPath.contains('?')){
								// Example: "/report/x?a=1" gives path "report/x" and params "a=1".
								var splittedPath = tempPath.split("?",limit = 2)
								tempPath = splittedPath.get(0)
								if(splittedPath.size > 1){
									params = splittedPath.get(1)
								}
							}
							path = tempPath
						}
						4 -> {
							method = value
						}
						5 -> {
							val base64DecodeString = getBase64DecodeString(value)
							requestBody = base64DecodeString
						}
						6 -> {
							// Segment 6 is appended to any query params: "a=1" plus "b=2" gives
							// "a=1&b=2".
							if(params.isNullOrBlank()){
								params = value
							}else{
								params = "$params&$value"
							}
						}
					}
				}
				return ZCJSWidgetRequest(appName,path,params,requestBody,method,requestId,operationType)
			}
			return null
		}

		private fun getBase64DecodeString(value: String):String {
			var bodyString = value
			try {
				// If the value is not valid Base64, the raw segment is kept as the body.
				val decodedBytes = Base64.decode(value,Base64.DEFAULT)
				bodyString = String(decodedBytes)
			}catch (exception:IllegalArgumentException){
				// not valid Base64; keep the raw value
			}
			return bodyString
		}
	}
}
