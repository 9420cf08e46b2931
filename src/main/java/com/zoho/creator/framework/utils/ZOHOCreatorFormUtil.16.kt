package com.zoho.creator.framework.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.form.ZCRule
import com.zoho.creator.framework.network.NetworkUtil
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import javax.crypto.NoSuchPaddingException
import javax.xml.xpath.XPath
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathExpressionException
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Document
import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node
import org.w3c.dom.NodeList

object ZOHOCreatorFormUtil {


    /**
     * Reads a form action response, where action names the element under /response/result/form,
     * and converts it into a ZCActionResult. XPath failures are rethrown as ZCException with code
     * 2.
     */
    @Throws(ZCException::class)
    @JvmStatic
    fun getZCResponseFromDocument(document: Document?, action: String, form: ZCForm?): ZCActionResult? {
        var nodeList: NodeList?
        var paymentInfoNode: Node?
        var fieldName: String?
        var uids: ArrayList<Long>
        var updateIds: NamedNodeMap
        var addIds: NamedNodeMap

        // Use XPath api to parse and format the response data.
        val xPath: XPath = XPathFactory.newInstance().newXPath()
        val responseObject = ZCActionResult()
        var prefix: String
        var actionsOpenUrlValue: String
        var actionsOpenUrlWindowType: String
        var actionsOpenUrlIframeName: String
        var actionsSuccessMessage: String
        var recordId = ""
        try {
            val status: String =
                    xPath.compile("/response/result/form/" + action + "/status").evaluate(document)
            // OpenUrl value.
            val openUrlList: MutableList<ZCOpenUrl> = ArrayList()
            prefix = "/response/result/form/$action"
            actionsOpenUrlValue = xPath.compile("$prefix/openScreen/url").evaluate(document)
            actionsOpenUrlWindowType = xPath.compile("$prefix/openScreen/type").evaluate(document)
            actionsOpenUrlIframeName = xPath.compile("$prefix/openScreen/iFrameName").evaluate(document)

            // The openScreen block takes precedence; the openurl block is read only when
            // openScreen gives no URL, and then all three values come from openurl together.
            if (actionsOpenUrlValue == "") {
                actionsOpenUrlValue = xPath.compile("$prefix/openurl/url").evaluate(document)
                actionsOpenUrlWindowType = xPath.compile("$prefix/openurl/type").evaluate(document)
                actionsOpenUrlIframeName = xPath.compile("$prefix/openurl/iFrameName").evaluate(document)
            }

            // An open URL entry is added only when one of the two blocks supplied a URL; the raw
            // values are still copied onto the result further down even when empty.
            if (actionsOpenUrlValue != "") {
                openUrlList.add(ZCOpenUrl(actionsOpenUrlValue, JSONParserNew.parseOpenUrlWindowType(actionsOpenUrlWindowType)))
                responseObject.addOpenUrlList(openUrlList)
            }

            actionsSuccessMessage =
                    xPath.compile("/response/result/form/" + action + "/SuccessMessage").evaluate(document)

            if (actionsSuccessMessage != null && actionsSuccessMessage.isNotEmpty()) {
                val successMessageNode: Node = xPath.compile("/response/result/form/" + action + "/SuccessMessage").evaluate(document, XPathConstants.NODE) as Node

                // The duration attribute is optional; when present and non-empty it must be an
                // integer.
                if (successMessageNode.attributes.getNamedItem("duration") != null) {
                    val durationString: String = successMessageNode.attributes.getNamedItem("duration").nodeValue
                    if (durationString != null && durationString.isNotEmpty()) {
                        responseObject.actionsSuccessMessageDuration = Integer.valueOf(durationString)
                    }
                }
            }
            responseObject.status = status
            responseObject.openUrlValue = actionsOpenUrlValue
            responseObject.openUrlWindowType = JSONParserNew.parseOpenUrlWindowType(actionsOpenUrlWindowType)
            responseObject.openUrlIframeName = actionsOpenUrlIframeName
            responseObject.actionsSuccessMessage = actionsSuccessMessage

            // Status is matched by prefix: "Failure" marks an error at once, anything else not
            // starting with "Success" is an error only if the error list carries a message, and
            // only "Success" goes on to read IDs, payment and subform data.
            if (status.startsWith("Failure")) {
                responseObject.isError = true
            } else if (!status.startsWith("Success")) {
                val errorMessage: String =
                        xPath.compile("/response/errorlist/error/message").evaluate(document)
                if (errorMessage != null && errorMessage != "") {
                    responseObject.isError = true
                    responseObject.mainErrorMessage = errorMessage
                }
            } else {
                val newXPath = XPathFactory.newInstance().newXPath()
                // The record ID is read from the add result first, and the update criteria is only
                // consulted when no ID field is present there.
                recordId = newXPath.compile("/response/result/form/add/values/field[@name=\"ID\"]").evaluate(document)
                if (recordId.isEmpty()) {
                    recordId = newXPath.compile("/response/result/form/update/criteria").evaluate(document)
                    // The update criteria string is trimmed by fixed offsets, dropping its first 8
                    // and last 2 characters; strings of 10 characters or fewer are kept whole. For
                    // example, a 20 character criteria yields characters 8 through 17.
                    if (recordId.length > 10) {
                        recordId = recordId.substring(8, recordId.length - 2)
                    }
                }

                paymentInfoNode = newXPath.compile("/response/result/form/add/Payment").evaluate(document, XPathConstants.NODE) as Node?
                if (paymentInfoNode != null && form != null) {
                    nodeList = paymentInfoNode.getChildNodes()
                    var j = 0
                    val nodeListLength = nodeList.getLength()
                    while (j < nodeListLength) {
                        val item = nodeList.item(j)
                        // Payment child nodes are matched by substring of their name, so any name
                        // containing "url" or "error" fills the matching field, and a later match
                        // overwrites an earlier one.
                        if (item.getNodeName().contains("url")) {
                            responseObject.paymentURL = XMLParserKt.getStringValue(item, null)
                        } else if (item.getNodeName().contains("error")) {
                            responseObject.paymentErrorMessage =
                                    XMLParserKt.getStringValue(item, null)
                        }
                        j++
                    }
                }

                // The literal text "null" and IDs still containing "ID" are skipped; any other
                // value must parse as a Long or the whole call fails with a ZCException.
                if (recordId != "null" && recordId.isNotEmpty()) {
                    if (!recordId.contains("ID", false)) {
                        try {
                            responseObject.successRecordID = java.lang.Long.parseLong(recordId)
                            val successLookUpChoiceValue: String = newXPath.compile("/response/result/form/" + action + "/combinedlookupvalue").evaluate(document)
                            responseObject.successLookUpChoiceValue = ZCChoice(recordId, successLookUpChoiceValue)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, ZCException.getTrace(e))
                        }
                    }
                }
                // For every subform holding a photo, signature, video or audio field, the IDs
                // returned for that subform are collected from the "ID" attributes of its update
                // and add child nodes, in document order.
                try {
                    if (form != null) {
                        val subForms = form.fields
                        val subFormSize = subForms.size
                        for (i in 0 until subFormSize) {
                            val subFormField = subForms.get(i)
                            if (subFormField.type === ZCFieldType.SUB_FORM) {
                                val subFormContainer = subFormField.subForm!!
                                val subform = subFormContainer.fields
                                val subFormFieldSize = subform.size
                                for (j in 0 until subFormFieldSize) {
                                    val subFormChildField = subform.get(j)
                                    if (ZCFieldType.isPhotoField(subFormChildField!!.type)
                                        || ZCFieldType.SIGNATURE === subFormChildField.type
                                        || ZCFieldType.VIDEO === subFormChildField.type
                                        || ZCFieldType.AUDIO === subFormChildField.type) {
                                        // Every field element in the response is scanned; each
                                        // must carry a name attribute.
                                        val fieldsNode: NodeList = document!!.getElementsByTagName("field")
                                        val fieldsNodeLength: Int = fieldsNode.getLength()
                                        for (k in 0 until fieldsNodeLength) {
                                            val node: Node = fieldsNode.item(k)
                                            fieldName = node.attributes.getNamedItem("name").nodeValue
                                            if (fieldName == subFormField.fieldName) {
                                                nodeList = node.childNodes
                                                // The ID list is rebuilt for each matching field
                                                // node, so when several nodes share the subform name
                                                // the last one wins.
                                                uids = ArrayList()
                                                var l = 0
                                                val nodeListLengthInner = nodeList!!.length
                                                while (l < nodeListLengthInner) {
                                                    val nodeValue = nodeList!!.item(l)
                                                    if (nodeValue.nodeName == "update") {
                                                        updateIds = nodeValue.attributes
                                                        var m = 0
                                                        val updateIdsLength = updateIds.length
                                                        while (m < updateIdsLength) {
                                                            val attr = updateIds.item(m)
                                                            if (attr.nodeName == "ID") {
                                                                uids.add(java.lang.Long.parseLong(attr.nodeValue))
                                                            }
                                                            m++
                                                        }
                                                    } else if (nodeValue.nodeName == "add") {
                                                        addIds = nodeValue.attributes
                                                        var n = 0
                                                        val addIdsLength = addIds.length
                                                        while (n < addIdsLength) {
                                                            val attr = addIds.item(n)
                                                            if (attr.nodeName == "ID") {
                                                                uids.add(java.lang.Long.parseLong(attr.nodeValue))
                                                            }
                                                            n++
                                                        }
                                                    }
                                                    l++
                                                }
                                                // This assignment runs once for each media field in
                                                // the subform, each time with the same result for
                                                // the same response.
                                                subFormField.subFormRecordIds = uids
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: XPathExpressionException) {
                    throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, ZCException.getTrace(e))
                }
            }
        } catch (e: XPathExpressionException) {
            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, ZCException.getTrace(e))
        }
        return responseObject
    }

    /**
     * Decodes the file at the given path; on failure or running out of memory it returns null
     * instead of throwing.
     */
    @JvmStatic
    fun getFinalImageFromPath(currentPhotoPath: String): Bitmap? {
        var resultImage: Bitmap? = null
        try {
            resultImage = BitmapFactory.decodeFile(currentPhotoPath)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        } catch (e: NoSuchPaddingException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        }
        return resultImage
    }

    /**
     * For date-time values the date part is everything before the last space preceding the first
     * colon, and only the remaining time part is reformatted. For example, "01-Jan-2020 10:30 AM"
     * keeps "01-Jan-2020" and reformats " 10:30 AM". Values without a colon are returned
     * unchanged.
     */
    @JvmStatic
    fun getFormattedTime(timeValue: String?, viewFormat: String, isDateTime: Boolean): String? {
        var timeValue = timeValue
        if (timeValue != null && timeValue.length != 0) {
            if (isDateTime) {
                if (timeValue.contains(":")) {
                    val datePart = timeValue!!.substring(0, timeValue!!.indexOf(":"))
                    val actualDatePart = datePart.substring(0, datePart.lastIndexOf(" "))
                    val timePart = timeValue!!.substring(actualDatePart.length)
                    timeValue = actualDatePart + " " + getFormattedTime(timePart, viewFormat)
                }
            } else {
                timeValue = getFormattedTime(timeValue, viewFormat)
            }
        }
        return timeValue
    }

    /**
     * Builds a parse pattern from the input itself: 12-hour with an AM/PM marker when present,
     * otherwise 24-hour, and seconds or minutes depending on how many colon-separated parts there
     * are. For example, "10:30 PM" is parsed with "hh:mm a".
     */
    @JvmStatic
    fun getFormattedTime(timeValue: String?, viewFormat: String): String? {
        var timeValue = timeValue
        val viewSdf = SimpleDateFormat(viewFormat, Locale.US)
        if (timeValue != null && timeValue.length != 0) {
            try {
                var format = "HH"
                var time_suffix = ""
                // The marker is matched in either case, and a space before it is expected only if
                // the input contains any space.
                if (timeValue.contains("AM") || timeValue.contains("am") || timeValue.contains("PM") || timeValue.contains("pm")) {
                    format = "hh"
                    if (timeValue.contains(" ")) {
                        time_suffix = " a"
                    } else {
                        time_suffix = "a"
                    }
                }
                val timeArray = timeValue.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var pattern = ""
                if (timeArray.size == 3) {
                    pattern = "$format:mm:ss$time_suffix"
                } else if (timeArray.size == 2) {
                    pattern = "$format:mm$time_suffix"
                } else if (timeArray.size == 1) {
                    pattern = format + time_suffix
                }
                // Inputs with more than three colon-separated parts leave an empty pattern; parse
                // and format errors are swallowed, so the input is returned as it was.
                val sdf = SimpleDateFormat(pattern, Locale.US)
                val d = sdf.parse(timeValue)
                timeValue = viewSdf.format(d)
            } catch (e: ParseException) {
            } catch (e: IllegalArgumentException) {
            }
        }
        return timeValue
    }

    /**
     * Posts the form to the XML write URL. The extra flags and the offline values are sent only
     * for add or update, compared ignoring case; other actions send just the URL's own parameters.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getOfflineSubmitResponse(
        userName: String?,
        appLinkName: String?,
        linkName: String?,
        action: String?,
        accessType: Int,
        viewLinkName: String?,
        offlineUpdatedValue: List<BasicNameValuePair>?
    ): Document? {

        val xmlWriteUrl = FormAPI.V1.xmlWriteURL(userName, appLinkName, linkName, false)
        val args: MutableList<BasicNameValuePair> = ArrayList()
        val nvPair = xmlWriteUrl.nvPair
        if (nvPair != null) {
            args.addAll(nvPair)
        }
        if (action.equals("add", true) || action.equals("update", true)) {
            args.add(
                BasicNameValuePair(
                    "zcRefValue",
                    "true"
                )
            )
            args.add(
                BasicNameValuePair(
                    "formAccessType",
                    "$accessType"
                )
            )
            args.add(
                BasicNameValuePair(
                    "errorLog",
                    "true"
                )
            )
            args.add(
                BasicNameValuePair(
                    "isMobileApi",
                    "true"
                )
            )
            if(viewLinkName != null && viewLinkName!!.isNotEmpty()) {
                args.add(
                    BasicNameValuePair(
                        "viewLinkName",
                        viewLinkName
                    )
                )
            }
            if (offlineUpdatedValue != null) {
                args.addAll(offlineUpdatedValue)
            }
        }
        return NetworkUtil.postURLXML(xmlWriteUrl.url, args)
    }

    /**
     * Only the access type is passed on; the view link name and offline values given here are not
     * sent.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getOfflineSubmitResponseV2(
        userName: String?,
        appLinkName: String?,
        linkName: String?,
        action: String?,
        accessType: Int,
        viewLinkName: String?,
        offlineUpdatedValue: List<BasicNameValuePair>?,
        form: ZCForm?
    ): String? {
        val args: MutableList<BasicNameValuePair> = ArrayList()
        args.add(
            BasicNameValuePair(
                "formAccessType",
                "$accessType"
            )
        )
        return ZOHOCreatorNew.postJsonStringV2(userName, appLinkName, linkName, action, args, form, "-1", "")
    }
  
    /**
     * Runs field rules that have task fields, or task buttons when the form is stateless, and then
     * button rules for stateless forms only. The form is flagged as running rules before each
     * execution. Nothing runs when the form has no rules.
     */
    fun checkAndExecuteRules(loadedForm: ZCForm) {
        val formMetaRules = loadedForm.rules
        val rulesHashField = loadedForm.fields
        val formMetaButton = loadedForm.buttons
        if (formMetaRules != null) {
            var fieldRule: ZCRule?
            var buttonRule: ZCRule?
            var field: ZCField
            var button: ZCButton
            val rulesHashFieldSize = rulesHashField.size
            for (i in 0 until rulesHashFieldSize) {
                field = rulesHashField!!.get(i)
                fieldRule = field!!.fieldRule
                if (fieldRule != null && fieldRule.taskFields!!.size > 0 || fieldRule != null && loadedForm.isStateLess && fieldRule.taskButtons!!.size > 0) {
                    loadedForm.setRulesRunning(true)
                    field!!.executeFieldActions()
                }
            }
            if (loadedForm.isStateLess) {
                val formsButtonSize = formMetaButton!!.size
                for (i in 0 until formsButtonSize) {
                    button = formMetaButton[i]
                    buttonRule = button.buttonRule
                    if (buttonRule != null && buttonRule!!.taskButtons!!.size > 0) {
                        loadedForm.setRulesRunning(true)
                        buttonRule!!.executeRulesForStatelessFormButton(loadedForm)
                    }
                }
            }
        }
    }
}
