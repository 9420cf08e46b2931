/*
 * Turns server XML into the framework's model objects and pushes the results onto the application,
 * report, user and theme objects it is given. User details, section lists and API errors arrive as
 * DOM documents that were already parsed. Layouts and HTML pages arrive as strings and are parsed
 * here. Section-list parsing also writes global state, namely the ZCTheme layout type and flag and
 * a ZOHOCreator property, so it affects screens beyond the returned list. Layout parsing walks
 * quickview and detailview nodes and builds every action list with getMenuActions through
 * parseAndSetActions. Each action is filtered by isPermissionAllowed and, for gestures, by
 * checkAndUpdateRecordActionsIfInline before it is stored on the ZCReport.
 */
package com.zoho.creator.framework.utils

import android.util.Log

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.ZCTranslation
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCCell
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCFilter
import com.zoho.creator.framework.model.components.report.ZCRecordAction
import com.zoho.creator.framework.model.components.report.ZCRecordActionType
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.model.components.report.ZCTab
import com.zoho.creator.framework.user.ZOHOUser

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.StringReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

import org.w3c.dom.CharacterData
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/**
 * Stateless singleton, so every function can be called from any thread without setup. The only
 * state it touches lives in the objects passed in and in the ZOHOCreator and ZCTheme globals.
 */
object XMLParserKt {

    /**
     * Reads the text of the node's first child. The default is returned only when the node or its
     * first child is null. Text that is present but not numeric, such as "abc", makes parseInt
     * throw NumberFormatException instead of falling back, which is why the GENDER branch below
     * catches it.
     */
    fun Node?.getIntValue(defaultValue: Int): Int = this?.firstChild?.let { firstChild: Node -> Integer.parseInt(firstChild.nodeValue) } ?: defaultValue

    /**
     * Returns the first child's nodeValue. For an element holding text this is the text, and for
     * an element whose first child is another element it is null, so the default is used.
     */
    fun Node?.getStringValue(defaultValue: String?): String? = this?.firstChild?.nodeValue ?: defaultValue

    /**
     * The extension above compiles to a JVM method with the same signature (Node, String), so this
     * plain overload needs a different JVM name to avoid a clash. Java callers see it as
     * getNodeStringValue.
     */
    @JvmName("getNodeStringValue")
    fun getStringValue(node: Node?, defaultValue: String?): String? = node.getStringValue(defaultValue)

    /**
     * Boolean.valueOf never throws. It yields true only for "true" in any letter case, so "yes" or
     * "1" give false, not the default. The default applies only when there is no child.
     */
    fun Node?.getBooleanValue(defaultValue: Boolean): Boolean = this?.firstChild?.let { firstChild: Node -> java.lang.Boolean.valueOf(firstChild.nodeValue) } ?: defaultValue

    /**
     * A new SimpleDateFormat is built for every call with the default locale, so no formatter is
     * shared between threads. Text that cannot be parsed gives null instead of an exception.
     */
    fun getDateValue(dateString: String, dateFormat: String): Date? = try {
        val format = SimpleDateFormat(dateFormat)
        (format.parse(dateString))
    } catch (e: ParseException) {
        (null)
    }

    /**
     * Falls back to the passed date only when the node has no child. When text is present but
     * cannot be parsed with the pattern, the result is null, not the fallback.
     */
    fun Node?.getDateValue(date: Date?, dateFormat: String): Date? = this?.firstChild?.let {
        getDateValue(it.nodeValue!!, dateFormat) } ?: date

    /**
     * Skipped entirely for the bookings service. Otherwise it fetches a fresh user object
     * (revamped or not, per the flag) and copies its values into the caller's user instance, so
     * existing references see the update. A ZCException is logged and rethrown only when
     * throwOnError is set. Other exceptions are not caught here.
     */
    @Throws(ZCException::class)
    suspend fun setZohoUserDetails(user: ZOHOUser, isRevamped: Boolean, isSilent: Boolean, throwOnError: Boolean) {
        if (ZOHOCreator.isBookingsService) return
        try {
            val result = ZOHOCreator.getZohoUserObjectRevamped(isRevamped)
            user.copyValues(result)
        } catch (e: ZCException) {
            Log.e("ZOHO User", e.message)
            if (throwOnError) {
                throw e
            }
        }

    }

    /**
     * Expects the shape response > result > field elements, and ignores any other element at each
     * level. A null document leaves the user untouched. Fields missing from the result keep their
     * previous values, and email addresses are appended rather than replaced.
     */
    fun setZohoUserDetailsFromDocument(zohoUser: ZOHOUser, document: Document?, logInvalidLoginName: Boolean, avoidDuplicateEmails: Boolean) {
        if (document != null) {
            val nodes = document.childNodes
            val nodeCount = nodes.length
            for (j in 0..nodeCount - 1) {
                val node = nodes.item(j)
                if (node.nodeName == "response") {
                    val nodes1 = node.childNodes
                    val nodeCount1 = nodes1.length
                    for (k in 0..nodeCount1 - 1) {
                        val node1 = nodes1.item(k)
                        if (node1.nodeName == "result") {
                            val nodes2 = node1.childNodes
                            val nodeCount2 = nodes2.length
                            for (l in 0..nodeCount2 - 1) {
                                val node2 = nodes2.item(l)
                                if (node2.nodeName == "DISPLAY_NAME") {
                                    // Elements with no text set the empty string, never null.
                                    zohoUser.displayName = node2.getStringValue("")!!
                                } else if (node2.nodeName == "ZUID") {
                                    // The ZUID is written to user storage only once, when storage
                                    // has none yet and the parsed value is non-empty. A later
                                    // response never overwrites a stored ZUID.
                                    zohoUser.zuId = node2.getStringValue("")!!
                                    val userStorage = ZOHOUser.userStorage
                                    if (userStorage != null) {
                                        if (userStorage.zuid == null && zohoUser.zuId != null && zohoUser.zuId!!.isNotEmpty()) {
                                            userStorage.storeZUID(zohoUser.zuId!!)
                                        }
                                    }
                                } else if (node2.nodeName == "FULL_NAME") {
                                    zohoUser.fullName = node2.getStringValue("")!!
                                } else if (node2.nodeName == "GENDER") {
                                    // Non-numeric gender text throws inside getIntValue. It is
                                    // only logged, and the gender keeps its earlier value.
                                    try {
                                        zohoUser.gender = node2.getIntValue(0)
                                    } catch (nfe: NumberFormatException) {
                                        Log.e("XML Parser", nfe.javaClass.name + ":" + nfe.message)
                                    }

                                } else if (node2.nodeName == "EMAIL_ID") {
                                    val emailIdString = node2.getStringValue("")!!
                                    val emailIds = emailIdString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    for (emailId in emailIds) {
                                        // With avoidDuplicateEmails set, an address already on the
                                        // user, from an earlier parse or earlier in the same list,
                                        // is skipped. Without it, repeats are appended again.
                                        if (avoidDuplicateEmails && zohoUser.emailAddresses.contains(emailId)) {
                                            continue
                                        }
                                        zohoUser.emailAddresses.add(emailId)
                                    }
                                } else if (node2.nodeName == "LOCALE_INFO") {
                                    val localInfo = node2.getStringValue("")!!
                                    // Pipe-separated in the order country, language, time zone.
                                    // For example "US|en|UTC" gives country US, language en and
                                    // timeZone UTC.
                                    val localdetails = localInfo.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    zohoUser.language = localdetails[1]
                                    zohoUser.country = localdetails[0]
                                    zohoUser.timeZone = localdetails[2]
                                } else if (node2.nodeName == "LOGIN_USERNAME") {
                                    zohoUser.loginName = node2.getStringValue("")!!
                                } else if (node2.nodeName == "INSTALL_APP") {
                                    // Any failure while reading the flag is reported as a
                                    // non-fatal analytics event, and the permission keeps its
                                    // earlier value.
                                    try {
                                        zohoUser.isUserHaveInstallGalleryAppPermission =
                                                node2.getBooleanValue(false)
                                    } catch (exception: Exception) {
                                        exception.printStackTrace()
                                        ZOHOCreator.mobileInterface?.addJAnalyticsNonFatelException("", exception)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (zohoUser.isUserHaveInstallGalleryAppPermission) {
                val name = zohoUser.loginName
                if (!name.isNullOrEmpty() && !name.contains("@")) {
                    return
                } else {
                    val mobileInterface = ZOHOCreator.mobileInterface
                    if (logInvalidLoginName && mobileInterface != null) {
                        mobileInterface.addJAnalyticsNonFatelException("Invalid LoginName: " + zohoUser.loginName + ", ZUID:" + zohoUser.zuId, null)
                    }
                    zohoUser.isUserHaveInstallGalleryAppPermission = false
                }
            }
        }
    }

    /**
     * Builds the application's sections from a Response document and sets theme colour, layout
     * type, translations and offline support on zcApp as side effects. An error element throws
     * code 5, and a top-level license_enabled that is false throws code 3. Sections come back in
     * document order. When offline is supported, visible non-form components are marked for
     * offline storage before returning.
     */
    @Throws(ZCException::class)
    fun parseForSectionList(rootDocument: Document, zcApp: ZCApplication): List<ZCSection> {
        val zcSectionList = ArrayList<ZCSection>()
        val nodes = rootDocument.childNodes
        val nodeCount = nodes.length
        var sectionLayoutAvailable = false
        for (j in 0..nodeCount - 1) {
            val node = nodes.item(j)
            if (node.nodeName == "Response") {
                val nodes1 = node.childNodes
                val nodeCount1 = nodes1.length
                for (k in 0..nodeCount1 - 1) {
                    val node1 = nodes1.item(k)
                    if (node1.nodeName == "error") {
                        // The error element's text becomes the exception message. An empty error
                        // element gives the literal "error".
                        throw ZCException(node1.getStringValue("error")!!, 5, "")
                    } else if (node1.nodeName == "Theme") {
                        val nodes2 = node1.childNodes
                        val nodeCount2 = nodes2.length
                        // Color values outside 1..9 become 1, so 12 becomes 1, and a Color element
                        // without text (-1) also becomes 1. The assignment below runs for every
                        // child of Theme. If Theme has children but none named Color, themeColor
                        // ends up -1. If Theme has no children, themeColor is left unchanged.
                        var theme = -1
                        for (l in 0..nodeCount2 - 1) {
                            val node2 = nodes2.item(l)
                            if (node2.nodeName == "Color") {
                                theme = node2.getIntValue(-1)
                                if (theme < 1 || theme > 9) {
                                    theme = 1
                                }
                            }
                            zcApp.themeColor = theme
                        }
                    } else if (node1.nodeName == "Layout") {
                        val nodes2 = node1.childNodes
                        val nodeCount2 = nodes2.length
                        // Starts at layout 1. Only a Type child marks the layout as provided,
                        // which decides the global default applied after the loop.
                        var type = 1
                        for (l in 0..nodeCount2 - 1) {
                            val node2 = nodes2.item(l)
                            if (node2.nodeName == "Type") {
                                type = node2.getIntValue(1)
                                sectionLayoutAvailable = true
                            }
                        }

                        // Only layout types 1, 3, 5, 6 and 100 are accepted. Any other value, for
                        // example 4, is stored as 1. Both branches write the same result to zcApp
                        // and to the global ZCTheme.
                        if (type != 1 &&
                                type != 3 &&
                                type != 100 &&
                                type != 5 &&
                                type != 6
                        ) {
                            type = 1
                            zcApp.sectionListLayoutType = type
                            ZCTheme.sectionListingType = type
                        } else {
                            zcApp.sectionListLayoutType = type
                            ZCTheme.sectionListingType = type
                        }
                    } else if (node1.nodeName == "Sections") {
                        val nodes2 = node1.childNodes
                        val nodeCount2 = nodes2.length
                        // Declared once per Sections element, not per Section. After any section
                        // reports Is_Approval, later sections take the early branch for components
                        // that have no type attribute.
                        var isApprovalResponseAvailable = false
                        for (l in 0..nodeCount2 - 1) {
                            val node2 = nodes2.item(l)
                            if (node2.nodeName == "Section") {
                                val nodes3 = node2.childNodes
                                var sectionDisplayName: String? = null
                                var sectionLinkName: String? = null
                                var isHidden = false
                                var isApproval = false
                                val componentTempList = ArrayList<ZCComponent>()
                                val hiddenComponentList = ArrayList<ZCComponent>()
                                // Defaults used when a Section omits the matching child: id "-1",
                                // no modified date, icon type 1, and the section counted as
                                // all-hidden until a visible supported component is added.
                                var sectionId = "-1"
                                var modifiedDate: Date? = null
                                var iconValue: String? = ""
                                var iconType = 1
                                var sectionAllComponentHidden = true
                                var iconClassName: String? = null
                                // Children are read in document order, so a Components element can
                                // appear before Is_Approval. The look-ahead below handles that
                                // case.
                                val allChildCount = nodes3.length
                                for (m in 0..allChildCount - 1) {
                                    val node3 = nodes3.item(m)
                                    val nodeName = node3.nodeName
                                    when (nodeName) {
                                        "Is_Approval" -> {
                                            isApproval = node3.getBooleanValue(false)
                                            isApprovalResponseAvailable = true
                                        }
                                        "Section_ID" -> sectionId = node3.getStringValue(sectionId)!!
                                        "Modified_Time" -> modifiedDate = node3.getDateValue(modifiedDate, "yyyy-MM-dd HH:mm:ss.S")
                                        "Display_Name" -> sectionDisplayName = node3.getStringValue("")
                                        "Icontype" -> iconType = node3.getIntValue(1)
                                        "Icon" -> iconValue = node3.getStringValue("")
                                        "Is_Hidden" -> isHidden = node3.getBooleanValue(isHidden)
                                        "Link_Name" -> sectionLinkName = node3.getStringValue("")
                                        "Iconclass" -> iconClassName = node3.getStringValue(null)
                                        "Components" -> {
                                            val componentsNodes = node3.childNodes
                                            val componentsCount = componentsNodes.length
                                            for (n in 0..componentsCount - 1) {
                                                val componentNode = componentsNodes.item(n)
                                                if (componentNode.nodeName == "Component") {
                                                    val nodeMap = componentNode.attributes
                                                    val componentTypeNode = nodeMap.getNamedItem("type")
                                                    val componentTypeDefaultDate = nodeMap.getNamedItem("defaultDate")
                                                    val componentType: ZCComponentType
                                                    // A component without a type attribute is valid only
                                                    // inside an approval section. It gets the
                                                    // APPROVALS_PENDING placeholder, which is resolved
                                                    // from its link name further down. In any other
                                                    // section it throws code 5.
                                                    if (componentTypeNode == null) {
                                                        if (!isApprovalResponseAvailable || !isApproval) {
                                                            if (isApprovalResponseAvailable) {
                                                                throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 5, "Section - Component Type is null")
                                                            } else {
                                                                // Is_Approval may come after Components, so look ahead for it
                                                                val allChildNodeCount = nodes3.length
                                                                // Scans only the siblings after the current
                                                                // Components element. It stops at the first
                                                                // Is_Approval it finds and records it for this
                                                                // section.
                                                                for (o in m + 1..allChildNodeCount - 1) {
                                                                    val sectionChildNode = nodes3.item(o)
                                                                    val sectionChildNodeName = sectionChildNode.nodeName
                                                                    if (sectionChildNodeName == "Is_Approval") {
                                                                        isApproval = sectionChildNode.getBooleanValue(false)
                                                                        isApprovalResponseAvailable = true
                                                                        break
                                                                    }
                                                                }
                                                                if (isApproval) {
                                                                    componentType = ZCComponentType.APPROVALS_PENDING
                                                                } else {
                                                                    throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 5, "Section - Component Type is null")
                                                                }
                                                            }
                                                        } else {
                                                            componentType = ZCComponentType.APPROVALS_PENDING
                                                        }
                                                    } else {
                                                        // A type attribute that getComponentType cannot map
                                                        // makes the non-null assertion throw, which ends the
                                                        // whole parse.
                                                        componentType = ZCComponentType.getComponentType(componentTypeNode.nodeValue)!!
                                                    }

                                                    // The optional defaultDate attribute is passed
                                                    // through unparsed, and null when absent.
                                                    val componentTypeDefaultDateValue: String? = if (componentTypeDefaultDate != null) componentTypeDefaultDate.nodeValue else null

                                                    var componentDisplayName: String? = null
                                                    var componentLinkName: String? = null
                                                    // Defaults for optional component children: icon
                                                    // code 1, sequence -1, id "-1", map radius "100",
                                                    // distance unit 1, coordinates 0.0 and not
                                                    // stateless.
                                                    var Isvans_Hidden = false
                                                    var iconCode = 1
                                                    var iconValue1: String? = ""
                                                    var componentSequence = -1
                                                    var notificationEnabled = false
                                                    var componentId = "-1"
                                                    val componentChildNodeCount = componentNode.childNodes.length
                                                    var customLocation = false
                                                    var mapRadius = "100"
                                                    var distanceUnit = 1
                                                    var latitude = 0.0
                                                    var longitude = 0.0
                                                    var iconClassName1: String? = null
                                                    var isStateLessForm = false

                                                    for (p in 0..componentChildNodeCount - 1) {
                                                        val componentChildNode = componentNode.childNodes.item(p)
                                                        val componentChildNodeName = componentChildNode.nodeName
                                                        // Every child's text is read with an empty-string
                                                        // default, so children without text give "".
                                                        // String.toBoolean() then yields false for "" and
                                                        // for anything other than "true".
                                                        val componentChildNodeValue = componentChildNode.getStringValue("")
                                                        when (componentChildNodeName) {
                                                            "Display_Name" -> componentDisplayName = componentChildNodeValue
                                                            "Link_Name" -> componentLinkName = componentChildNodeValue
                                                            "Is_Hidden" -> Isvans_Hidden = componentChildNodeValue.toBoolean()
                                                            "Icontype" -> iconCode = componentChildNodeValue!!.toInt()
                                                            "Icon" -> iconValue1 = componentChildNodeValue
                                                            "Secquence" -> try {
                                                                componentSequence = componentChildNodeValue!!.toInt()
                                                            } catch (e: Exception) {
                                                                e.printStackTrace()
                                                                ZOHOCreator.addJAnalyticsNonFatelException("Invalid Sequence Number", e)
                                                            }

                                                            "notification" -> notificationEnabled = componentChildNodeValue.toBoolean()
                                                            "Component_ID" -> {
                                                                try {
                                                                    componentId = componentChildNodeValue!!
                                                                } catch (e: Exception) {
                                                                    e.printStackTrace()
                                                                    ZOHOCreator.addJAnalyticsNonFatelException("Invalid Component ID in SectionList" + componentChildNodeValue, e)
                                                                }

                                                            }
                                                            "isCustomLocation" -> customLocation = componentChildNodeValue.toBoolean()
                                                            "radius" -> mapRadius = componentChildNodeValue!!
                                                            "units" -> distanceUnit = componentChildNodeValue!!.toInt()
                                                            "latitude" -> latitude = componentChildNodeValue!!.toDouble()
                                                            "longitude" -> longitude = componentChildNodeValue!!.toDouble()
                                                            "Iconclass" -> iconClassName1 = if (!componentChildNodeValue!!.isEmpty()) componentChildNodeValue else null
                                                            "statelessform" -> isStateLessForm = componentChildNodeValue.toBoolean()
                                                            else -> {
                                                            }
                                                        }
                                                    }

                                                    // Components of unsupported types are dropped
                                                    // entirely and appear in neither the visible nor the
                                                    // hidden list. A supported component must have
                                                    // Display_Name and Link_Name children, or the
                                                    // non-null assertions throw.
                                                    if (ZCComponent.isCompTypeSupported(componentType)) {
                                                        val component = ZCComponent(zcApp, componentType, componentDisplayName!!, componentLinkName!!, componentSequence)
                                                        component.isNotificationEnabled = notificationEnabled
                                                        component.setStateLessForm(isStateLessForm)
                                                        component.componentID = componentId
                                                        component.setIconUnicodeValue(iconValue1, iconCode)
                                                        component.iconClassName = iconClassName1
                                                        component.isComponentHidden = Isvans_Hidden
                                                        component.isCustomLocation = customLocation
                                                        component.mapRadius = mapRadius
                                                        component.distanceUnit = distanceUnit
                                                        component.latitude = latitude
                                                        component.longitude = longitude
                                                        component.setDefaultDate(componentTypeDefaultDateValue)

                                                        // The placeholder type is replaced with the type
                                                        // resolved from the component's link name. The two
                                                        // approval lists get the fixed ids "-100" and "-101"
                                                        // instead of any Component_ID read from the XML.
                                                        if (component.type == ZCComponentType.APPROVALS_PENDING) {
                                                            component.type = ZCComponentType.getComponentType(componentLinkName)!!
                                                            when (component.type) {
                                                                ZCComponentType.APPROVALS_PENDING -> component.componentID = "-100"
                                                                ZCComponentType.APPROVALS_COMPLETED -> component.componentID = "-101"
                                                                else -> {
                                                                }
                                                            }
                                                        }

                                                        // Hidden components are kept in their own list. The
                                                        // section stays marked all-hidden when no supported
                                                        // component is visible, which includes a section
                                                        // with no components at all.
                                                        if (!Isvans_Hidden) {
                                                            componentTempList.add(component)
                                                            sectionAllComponentHidden = false
                                                        } else {
                                                            hiddenComponentList.add(component)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Approval sections always get this fixed link name, whatever
                                // Link_Name said.
                                if (isApproval) {
                                    sectionLinkName = "zc_mobile_link_name__approval_section"
                                }

                                // A missing display name or link name becomes the empty string, so
                                // ZCSection never receives null for either.
                                val zcSection = ZCSection(zcApp, sectionDisplayName ?: "", sectionLinkName ?: "", isHidden, sectionId, modifiedDate, isApproval)
                                zcSection.setIconUnicodeValue(iconValue, iconType)
                                zcSection.iconClassName = iconClassName
                                zcSection.addComponents(componentTempList)
                                zcSection.hiddenComponents = hiddenComponentList
                                zcSection.isAllComponentsHidden = sectionAllComponentHidden
                                zcSectionList.add(zcSection)
                            }
                        }
                    } else if (node1.nodeName == "Languages") {
                        // The Type attribute defaults to "2" when absent. Each Languages element
                        // builds a new ZCTranslation that replaces any earlier one.
                        val nodeMap = node1.attributes
                        var typeValue = "2"
                        val appLanguageTypeNode = nodeMap.getNamedItem("Type")
                        if (appLanguageTypeNode != null) {
                            typeValue = appLanguageTypeNode.nodeValue
                        }
                        val nodes2 = node1.childNodes
                        val supportedLanguageList = ArrayList<ZCTranslation.LanguageConfiguration>()
                        val nodeCount2 = nodes2.length
                        var stringValue = ""
                        for (l in 0..nodeCount2 - 1) {
                            val node2 = nodes2.item(l)
                            if (node2.nodeName == "Value") {
                                val bubbleNodes = node2.childNodes
                                val bubbleNodeCount = bubbleNodes.length
                                var name: String? = null
                                var isRTL = false
                                for (m in 0..bubbleNodeCount - 1) {
                                    val bubbleNode = bubbleNodes.item(m)
                                    if (bubbleNode.nodeName == "Name") {
                                        // The code "zh-tw" in any letter case, for example
                                        // "ZH-TW", is normalised to "zh_TW". Other codes pass
                                        // through unchanged.
                                        name = bubbleNode.getStringValue("")?.let { languageCode ->
                                            return@let if (languageCode.equals("zh-tw", ignoreCase = true)) {
                                                "zh_TW"
                                            } else
                                                languageCode
                                        }
                                    }
                                    if (bubbleNode.nodeName == "isRTL") {
                                        isRTL = bubbleNode.getBooleanValue(isRTL)
                                    }
                                }
                                // When a Value has no usable Name child, the Value's own first
                                // text is used as the language code, with the same zh-tw
                                // normalisation.
                                if (name == null || name.isBlank()) {
                                    name = node2.getStringValue(null)?.let { node2Value ->
                                        return@let if (node2Value.equals("zh-tw", ignoreCase = true)) {
                                            "zh_TW"
                                        } else
                                            node2Value
                                    }
                                }
                                // Values that end with a blank or missing name are skipped, so a
                                // blank entry never adds a language.
                                if (name != null && name.isNotBlank()) {
                                    supportedLanguageList.add(ZCTranslation.LanguageConfiguration(name, isRTL))
                                }
                            }
                            // The default choice is normalised the same way. Without a
                            // Default_Choice element it stays "".
                            if (node2.nodeName == "Default_Choice") {
                                stringValue = node2.getStringValue("")!!
                                if (stringValue.equals("zh-tw", ignoreCase = true)) {
                                    stringValue = "zh_TW"
                                }
                            }
                        }
                        zcApp.translation = ZCTranslation(typeValue, supportedLanguageList, stringValue)
                    } else if (node1.nodeName == "Features") {
                        val nodes2 = node1.childNodes
                        val nodeCount2 = nodes2.length
                        for (l in 0..nodeCount2 - 1) {
                            val node2 = nodes2.item(l)
                            if (node2.nodeName == "offline") {
                                // Missing or non-"true" text means offline is not supported. That
                                // flag decides whether the offline marking pass below runs.
                                zcApp.isOfflineSupported = node2.getBooleanValue(false)
                            }
                        }
                    }
                }
            } else if (node.nodeName == "license_enabled") {
                // This element sits beside Response at the top level. An element that is false or
                // has no text stops the parse with a subscription error, code 3.
                if (!node.getBooleanValue(false)) {
                    throw ZCException(ZOHOCreator.resourceString.getString("please_subscribe_to_professional_edition_and_get_access"), 3)
                }
            } else if (node.nodeName == "evaluationDays") {
                // Stored as a global property, with "" when the element has no text.
                ZOHOCreator.setProperty("evaluationDays", node.getStringValue(""))
            }
        }
        // When no Layout Type was present, the global listing type is reset to 1 so that a value
        // from a previous application does not carry over.
        if (!sectionLayoutAvailable) {
            ZCTheme.sectionListingType = 1
        }
        ZCTheme.setSectionsLayoutAvailable(sectionLayoutAvailable)
        // For one specific portal sharer and app link name, the theme colour is forced to 1000
        // after all Theme parsing, overriding the parsed value.
        if (ZOHOCreator.portalID != 0L && "biapps" == ZOHOCreator.portalSharedBy && "hlag-sa" == ZOHOCreator.portalAppLinkName) {
            zcApp.themeColor = 1000
        }
        // Marks visible non-form components of visible sections for offline storage. Sections
        // whose components are all hidden are skipped. The flags are set on the component objects
        // that componentsWithSameInstance returns.
        if (zcApp.isOfflineSupported) {
            for (zcSection in zcSectionList) {
                if (!zcSection.isHidden && !zcSection.isAllComponentsHidden) {
                    val componentList = zcSection.componentsWithSameInstance
                    for (component in componentList) {
                        if (component.isComponentHidden) {
                            continue
                        }
                        if (component.type != ZCComponentType.FORM) {
                            component.shouldStoredInOffline = true
                        }
                    }
                }
            }
        }
        return zcSectionList
    }

    /**
     * Loads cached records for a report from the local database. It first trims the report's
     * filters to those that name one of its columns. It then picks the table to read from and
     * restores the saved group-by columns. Last, it adds records, using only the first three
     * columns for kanban. When no table name applies, it returns after the filter step and adds no
     * records.
     */
    fun parseOfflineRecords(zcComponent: ZCComponent, toReturn: ZCReport, useCachedView: Boolean) {
        val allFilters = toReturn.filters
        if (!allFilters.isEmpty()) {
            val columns = toReturn.columns
            val filters = ArrayList<ZCFilter>()
            // Keeps only filters whose link name matches a column's field name, so filters on
            // fields missing from the report are dropped.
            for (filter in allFilters) {
                val filterFieldName = filter.filterLinkName
                for (column in columns) {
                    if (column.fieldName == filterFieldName) {
                        filters.add(filter)
                        break
                    }
                }
            }
            // The flag is cleared before the kept subset is handed back through addFilters.
            toReturn.filtersAddedBoolean = false
            toReturn.addFilters(filters)
        }
        var tableName: String?
        if (zcComponent.offlineStoredTableName.isNullOrEmpty() || useCachedView) {
            tableName = if (ZCOfflineUtil.getSavedViewTableNameForCache(toReturn) != null && ZCOfflineUtil.getSavedViewTableNameForCache(toReturn)!!.isNotEmpty() && useCachedView) {
                ZCOfflineUtil.getSavedViewTableNameForCache(toReturn)
            } else
                null
        } else {
            tableName = zcComponent.offlineStoredTableName
        }

        if (tableName == null) {
            return
        }
        val recordDBHelper = ZOHOCreator.recordDBHelper
        // Requires recordDBHelper to be initialised, or the assertion throws.
        val groupByConfigString = recordDBHelper!!.getValueOfColumnFromViewDetails("GROUP_BY_COLUMNS", tableName)
        val columns = toReturn.columns

        if (groupByConfigString != null) {
            val previousGroupByColumns = toReturn.groupByColumns
            // Group-by is restored only when the report currently has an empty, non-null group-by
            // list and the saved configuration is non-empty. Group-by columns the report already
            // has are never overwritten.
            if (previousGroupByColumns != null && previousGroupByColumns.isEmpty() &&
                    groupByConfigString.isNotEmpty()) {
                // Entries are split on the group separator and then on the value separator. For
                // example "Name@@zcGrpVal@@ASC@@zcgrpSep@@Age@@zcGrpVal@@DESC" gives Name with its
                // existing sort order and Age descending. A field name with no matching column is
                // skipped.
                val groupByStringArray = groupByConfigString.split("@@zcgrpSep@@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val toReturnOfflineGroupByList = ArrayList<ZCColumn>()
                for (groupByString in groupByStringArray) {
                    val groupByConfigArray = groupByString.split("@@zcGrpVal@@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val fieldLinkName = groupByConfigArray[0]
                    var groupByColumn: ZCColumn? = null
                    for (column in columns) {
                        if (column.fieldName == fieldLinkName) {
                            groupByColumn = column
                            break
                        }
                    }
                    if (groupByColumn != null) {
                        val isAscOrderBy = groupByConfigArray[1]
                        // Only "DESC" changes the column, so any other value leaves the column's
                        // current sort order as it is.
                        if (isAscOrderBy == "DESC") {
                            groupByColumn.sortOrderForGroupByAscending = false
                        }
                        toReturnOfflineGroupByList.add(groupByColumn)
                    }
                }
                toReturn.setOfflineGroupByColumns(toReturnOfflineGroupByList)
            }
        }

        // For kanban, only the first three kanban columns are read from the database. Other report
        // types load all records through readAndSetRecordsFormDB.
        if (toReturn.type == ZCComponentType.KANBAN) {
            val kanbanColumnList = toReturn.kanbanColumns
            val firstThreeColumnList = kanbanColumnList.take(3)
            ZCOfflineUtil.readAndSetKanbanRecordsFromDb(toReturn, firstThreeColumnList, false, false)
        } else
            toReturn.addRecords(ZCOfflineUtil.readAndSetRecordsFormDB(zcComponent, toReturn, useCachedView))

    }

    /**
     * Reads one quickview or detailview node into the report. The header menu and each datablock
     * are parsed into ZCDatablock objects whose state map holds gesture, menu and button actions.
     * Quick view stores gestures, navigation menu, grid-view columns and padding. Detail view
     * stores header menus and a single summary tab with every column. Parsing runs inside a
     * catch-all, so after any failure the report still gets the post-processing at the end, built
     * from whatever was collected.
     */
    private fun parseQuickOrDetailViewLayout(node: Node, report: ZCReport, isQuickView: Boolean) {
        val zcTabList = ArrayList<ZCTab>()
        // Every action starts as DO_NOTHING, so a gesture or menu missing from the XML does
        // nothing rather than leaving a null.
        var onTap = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
        var onLongPress = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
        var onLeftSwipe = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
        var onRightSwipe = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
        var navMenuActions = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
        var headerMenuActions = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
        var datablockMenuActions = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
        val datablockList = ArrayList<ZCDatablock>()
        var isPadding = false
        var recordMenuActionsPresent = false
        // Exceptions thrown in this block, including the ZCExceptions for missing datablock
        // attributes and NumberFormatException from bad numeric attributes, are printed and
        // swallowed here. They never reach the caller.
        try {
            var headerProvided = true
            var title = ""
            var baseIdentifier: String
            var identifier: String
            var viewLinkName: String
            var viewId = "-1"
            var formLinkName = ""
            var applinkName = ""
            var relatedFieldName = ""
            var xmlNode: Node? = null
            var canShowGridView = false
            var blockType = -1
            var layoutType = -2
            val childNodes = node.childNodes
            val count = childNodes.length
            for (i in 0 until count) {
                val childNode = childNodes.item(i)
                val nodeName = childNode.nodeName
                if (nodeName == "menu") {
                    val attributes = childNode.attributes
                    // Only menus with position "header" are read at this level. In quick view they
                    // become the navigation menu with report parameters applied. In detail view
                    // they become the header menu.
                    if (attributes.getNamedItem("position") != null && attributes.getNamedItem("position").nodeValue == "header") {
                        if (isQuickView) {
                            navMenuActions = parseAndSetActions(childNode, navMenuActions, true, report)
                            ZOHOCreatorReportUtil.updateNavigationMenuActionsWithParams(report.zcHtmlTag, navMenuActions, report.type!!)
                        } else {
                            headerMenuActions = parseAndSetActions(childNode, headerMenuActions, true, report)
                            // When the summary does not allow printing, the first PRINT action is
                            // removed from the detail-view header menu.
                            if (report.zcHtmlTag != null && !report.zcHtmlTag!!.isPrintAllowedInSummary && headerMenuActions.actions != null) {
                                val actions = headerMenuActions.actions
                                for (index in 0 until actions.size) {
                                    if (ZCActionType.PRINT == actions[index].type) {
                                        actions.removeAt(index)
                                        break
                                    }
                                }
                            }
                        }
                    }
                } else if (nodeName == "datablocks") {
                    val datablockChildNodes = childNode.childNodes
                    val datablockChildCount = datablockChildNodes.length
                    // Gesture and bottom-menu actions are declared outside this loop. A later
                    // datablock that defines them replaces the earlier definition, and one that
                    // omits them reuses the previous datablock's actions.
                    for (j in 0 until datablockChildCount) {
                        val datablockNode = datablockChildNodes.item(j)
                        xmlNode = null
                        title = ""
                        formLinkName = ""
                        applinkName = ""
                        relatedFieldName = ""
                        layoutType = -2
                        blockType = -1
                        headerProvided = true
                        val datablockNodeAttributes = datablockNode.attributes
                        val datablockFieldsArrayList = ArrayList<String>()
                        val buttonActions = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
                        var datablockHeaderActions = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
                        // The identifier, viewlinkname and viewid attributes are required. A
                        // missing one throws, which abandons the remaining datablocks through the
                        // catch below.
                        if (datablockNodeAttributes.getNamedItem("identifier") != null) {
                            identifier = datablockNodeAttributes.getNamedItem("identifier").nodeValue
                        } else {
                            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 5, "In Quick view, datablock identifier is missing.")
                        }
                        // Without a baseidentifier, the identifier doubles as the base.
                        if (datablockNodeAttributes.getNamedItem("baseidentifier") != null) {
                            baseIdentifier = datablockNodeAttributes.getNamedItem("baseidentifier").nodeValue

                        } else {
                            baseIdentifier = identifier
                        }
                        if (datablockNodeAttributes.getNamedItem("viewlinkname") != null) {
                            viewLinkName = datablockNodeAttributes.getNamedItem("viewlinkname").nodeValue
                        } else {
                            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 5, "In Quick view, view link name is missing.")
                        }
                        if (datablockNodeAttributes.getNamedItem("viewid") != null) {
                            datablockNodeAttributes.getNamedItem("viewid").nodeValue?.let { viewId = it }
                        } else {
                            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 5, "In Quick view, viewid is missing.")
                        }
                        if (datablockNodeAttributes.getNamedItem("formlinkname") != null) {
                            formLinkName = datablockNodeAttributes.getNamedItem("formlinkname").nodeValue
                        }
                        if (datablockNodeAttributes.getNamedItem("applinkname") != null) {
                            applinkName = datablockNodeAttributes.getNamedItem("applinkname").nodeValue
                        }
                        if (datablockNodeAttributes.getNamedItem("fieldname") != null) {
                            relatedFieldName = datablockNodeAttributes.getNamedItem("fieldname").nodeValue
                        }
                        if (datablockNodeAttributes.getNamedItem("title") != null) {
                            title = datablockNodeAttributes.getNamedItem("title").nodeValue
                        }
                        // Optional numeric attributes keep their sentinels, -2 for layout type and
                        // -1 for block type, when absent.
                        if (datablockNodeAttributes.getNamedItem("layouttype") != null) {
                            datablockNodeAttributes.getNamedItem("layouttype").nodeValue?.let { layoutType = it.toInt() }
                        }
                        if (datablockNodeAttributes.getNamedItem("blocktype") != null) {
                            datablockNodeAttributes.getNamedItem("blocktype").nodeValue?.let { blockType = it.toInt() }
                        }
                        // A display type of 0 or 2 on any datablock turns padding on for the whole
                        // report. It is never turned back off.
                        if (datablockNodeAttributes.getNamedItem("displaytype") != null) {
                            val displayType = datablockNodeAttributes.getNamedItem("displaytype").nodeValue?.toInt() ?: -1
                            if (displayType == 2 || displayType == 0) {
                                isPadding = true
                            }
                        }
                        if (datablockNodeAttributes.getNamedItem("isheaderenabled") != null) {
                            datablockNodeAttributes.getNamedItem("isheaderenabled").nodeValue?.let { headerProvided = it.toBoolean() }
                        }
                        val dataBlockChildNodes = datablockNode.childNodes
                        val dataBlockChildCount = dataBlockChildNodes.length

                        for (k in 0 until dataBlockChildCount) {
                            val datablockChildNode = dataBlockChildNodes.item(k)
                            val datablockChildNodeName = datablockChildNode.nodeName
                            // Bottom menus are used only in quick view and header menus only in
                            // detail view. Menus at any other position are ignored.
                            if (datablockChildNodeName == "menu") {
                                val datablockMenuActionsNode = datablockChildNode.attributes
                                if (datablockMenuActionsNode.getNamedItem("position") != null) {
                                    if (datablockMenuActionsNode.getNamedItem("position").nodeValue == "bottom") {
                                        if (isQuickView) {
                                            datablockMenuActions = parseAndSetActions(datablockChildNode, datablockMenuActions, true, report)
                                            checkAndUpdateRecordActionsIfInline(report, datablockMenuActions, false)
                                        }
                                    } else if (datablockMenuActionsNode.getNamedItem("position").nodeValue == "header"
                                            && !isQuickView) {
                                        datablockHeaderActions = parseAndSetActions(datablockChildNode, datablockMenuActions, true, report)

                                    }
                                }
                            } else if (datablockChildNode.nodeName == "ontap" || datablockChildNode.nodeName == "onclick") {
                                if (isQuickView) {
                                    onTap = parseAndSetActions(datablockChildNode, onTap, true, report)
                                    checkAndUpdateRecordActionsIfInline(report, onTap, false)
                                }
                            } else if (datablockChildNode.nodeName == "onlongpress") {
                                if (isQuickView) {
                                    onLongPress = parseAndSetActions(datablockChildNode, onLongPress, true, report)
                                    // A single long-press action is switched back to the popup
                                    // style, overriding the perform-directly style that
                                    // parseAndSetActions gives single-action lists. Filtering runs
                                    // afterwards and can still shrink the list.
                                    if (onLongPress.actions.size == 1) {
                                        onLongPress.recordActionType = ZCRecordActionType.SHOW_LIST_OF_ACTIONS_IN_POPUP
                                    }
                                    checkAndUpdateRecordActionsIfInline(report, onLongPress, false)
                                }
                            } else if (datablockChildNode.nodeName == "onleftswipe") {
                                if (isQuickView) {
                                    onLeftSwipe = parseAndSetActions(datablockChildNode, onLeftSwipe, true, report)
                                    checkAndUpdateRecordActionsIfInline(report, onLeftSwipe, false)
                                }
                            } else if (datablockChildNode.nodeName == "onrightswipe") {
                                if (isQuickView) {
                                    onRightSwipe = parseAndSetActions(datablockChildNode, onRightSwipe, true, report)
                                    checkAndUpdateRecordActionsIfInline(report, onRightSwipe, false)
                                }
                            } else if (datablockChildNode.nodeName == "zml") {
                                val allChildNodes = datablockChildNode.childNodes
                                val nodeCount = allChildNodes.length
                                for (m in 0 until nodeCount) {
                                    val customNode = allChildNodes.item(m)
                                    if (customNode.nodeName == "layoutfields") {
                                        if (isQuickView) {
                                            // Grid view is possible only for quick view on a
                                            // tablet. The flag is not reset between datablocks, so
                                            // one qualifying datablock keeps it on for the rest.
                                            if (ZOHOCreator.isTabletUser) {
                                                canShowGridView = true
                                            }
                                        }
                                        val layoutFieldsNodes = customNode.childNodes
                                        val nodeCount1 = layoutFieldsNodes.length
                                        // Counts visible layout items so that each button records
                                        // its slot. For example, field A (in columns), field B
                                        // (not in columns), a button, then field C gives A slot 0,
                                        // B no slot, the button slot 1 and C slot 2.
                                        var statesListPosition = 0
                                        for (l in 0 until nodeCount1) {
                                            val layoutFieldsNode = layoutFieldsNodes.item(l)
                                            if (layoutFieldsNode.nodeName == "field") {
                                                val fieldName = layoutFieldsNode.getStringValue("")!!
                                                var containsField = false
                                                for (col in report.columns) {
                                                    if (col.fieldName == fieldName) {
                                                        containsField = true
                                                        break
                                                    }
                                                }
                                                // Fields not present in the report's columns are
                                                // neither listed nor counted.
                                                if (!fieldName.isEmpty() && containsField) {
                                                    datablockFieldsArrayList.add(fieldName)
                                                }
                                                if (containsField)
                                                    statesListPosition++
                                            } else if (layoutFieldsNode.nodeName == "button") {
                                                setButtonActions(layoutFieldsNode, report, buttonActions, statesListPosition)
                                                statesListPosition++
                                            }
                                        }
                                    } else {
                                        xmlNode = datablockChildNode
                                    }
                                }
                            }
                        }

                        // 1 tap, 2 long press, 3 left swipe, 4 right swipe, 6 bottom menu, 7 buttons, 8 header menu
                        val statesListMap = HashMap<Int, ZCRecordAction>()
                        // Gesture and bottom-menu entries exist only in quick view. Buttons (7)
                        // and the datablock header menu (8) are stored for both views.
                        if (isQuickView) {
                            if (datablockMenuActions.actions.size > 0) {
                                // Stays true once any datablock has bottom-menu actions. The value
                                // is stored on the report only in quick view.
                                recordMenuActionsPresent = true
                            }
                            statesListMap[1] = onTap
                            statesListMap[2] = onLongPress
                            statesListMap[3] = onLeftSwipe
                            statesListMap[4] = onRightSwipe
                            statesListMap[6] = datablockMenuActions
                        }
                        statesListMap[7] = buttonActions
                        statesListMap[8] = datablockHeaderActions
                        val datablock = ZCDatablock(title, identifier, baseIdentifier, viewLinkName, viewId, layoutType, blockType, statesListMap)
                        datablock.isHeaderEnabled = headerProvided
                        datablock.formLinkName = formLinkName
                        datablock.appLinkName = applinkName
                        datablock.relatedFieldName = relatedFieldName
                        // When there is no grid view and no zml whose first child is a panel, a
                        // minimal built-in ZML is used: one 60px row holding an empty single-line
                        // text. Every datablock therefore ends up with a layout node, except when
                        // the grid view is on.
                        if (!canShowGridView && (xmlNode == null || xmlNode.firstChild == null || xmlNode.firstChild.nodeName != "panel")) {
                            val documentBuilderFactory = DocumentBuilderFactory.newInstance()
                            val documentBuilder = documentBuilderFactory.newDocumentBuilder()
                            xmlNode = documentBuilder.parse(ByteArrayInputStream("<zml><panel><pr id=\"pr1\" height=\"60px\" width=\"fill\"><pc width=\"100%\"><text color=\"#000000\" id=\"txt10\" marginTop=\"12px\" numOfLines=\"1\" size=\"3\" textAlign=\"left\" value=\"\"/>\n</pc></pr></panel></zml>".toByteArray(Charsets.UTF_8))).documentElement
                        }
                        datablock.customLayoutXmlNode = xmlNode
                        datablockList.add(datablock)
                        // Assigned after the add, but the list added is the same object, so the
                        // datablock in datablockList sees these fields.
                        datablock.datablockFieldsStringList = datablockFieldsArrayList
                    }
                }
                // This runs after every top-level child, not just after datablocks. Each run
                // stores the same accumulating datablockList again.
                if (isQuickView) {
                    report.quickViewDatablocksList = datablockList
                    report.isGridView = canShowGridView
                    if (canShowGridView) {
                        val listingCols = ArrayList<ZCField>()
                        // Listing columns come from the datablock's field order, and only when
                        // there is exactly one datablock with fields. Otherwise grid view gets an
                        // empty column list.
                        if (datablockList.size == 1 && !datablockList[0].datablockFieldsStringList.isEmpty()) {
                            val fields = report.quickViewDatablocksList[0].datablockFieldsStringList
                            for (indFields in fields) {
                                for (col in report.columns) {
                                    if (col.fieldName == indFields) {
                                        listingCols.add(col)
                                        break
                                    }
                                }
                            }
                        }
                        report.recordListingColumns = listingCols
                    }
                } else {
                    report.detailViewDatablocksList = datablockList
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Quick view replaces the header menu with one built from the report's capabilities
        // (search, filter, group by, sort) instead of any parsed menu, and marks the report as
        // using a custom layout.
        if (isQuickView) {
            headerMenuActions = getHeaderMenuAction(report)
            report.navigationMenuAction = navMenuActions
            report.headerMenuAction = headerMenuActions
            report.setisPadding(isPadding)
            report.customLayout = true
            report.isRecordMenuActionsForQuickViewPresent = recordMenuActionsPresent
        } else {
            // Detail view builds one summary tab containing a cell for every column. The first
            // column's field name becomes the primary link name, or "" when the report has no
            // columns.
            val summaryFieldList = ArrayList<ZCCell>()
            var fieldName = ""
            if (!report.columns.isEmpty()) {
                fieldName = report.columns[0].fieldName
                for (i in report.columns.indices) {
                    summaryFieldList.add(ZCCell(report.columns[i].type.typeCode, report.columns[i].displayName!!, report.columns[i].fieldName))
                }
            }
            val tab: ZCTab = ZCTab(-1L, "Tab+1", 1, true)
            tab.components = summaryFieldList
            zcTabList.add(tab)
            tab.setCustomLayout(true)
            report.zcTabs = zcTabList
            report.primaryLinkName = fieldName
            report.navigationMenuActionInSummary = headerMenuActions
            report.isPageNumberEnabled = true
        }
    }

    /**
     * Turns the item children of a menu node into actions. An item whose functionid is "null" is
     * skipped. Items with an unknown type, not allowed in this view, or without permission are
     * dropped. A non-numeric type or functionid throws NumberFormatException to the caller. The
     * result always uses the popup style.
     */
    private fun getMenuActions(node: Node, report: ZCReport): ZCRecordAction {
        val recordMenuActionNodes = node.childNodes
        val menuActionsList = ArrayList<ZCAction>()
        val nodeCount = recordMenuActionNodes.length
        for (i in 0 until nodeCount) {
            val recordMenuActionNode = recordMenuActionNodes.item(i)
            if (recordMenuActionNode.nodeName == "item") {
                val attributes = recordMenuActionNode.attributes
                val action: ZCAction
                var actionName = ""
                var typeString = ""
                var type = -1
                var id = -1L
                var hasFunctionId = false
                if (attributes.getNamedItem("name") != null) {
                    actionName = attributes.getNamedItem("name").nodeValue
                }
                if (attributes.getNamedItem("type") != null) {
                    typeString = attributes.getNamedItem("type").nodeValue
                    type = typeString.toInt()
                }
                if (attributes.getNamedItem("functionid") != null) {
                    val functionIdString = attributes.getNamedItem("functionid").nodeValue
                    // The literal text "null" marks an item with no function, and that item is
                    // skipped entirely rather than built with id -1.
                    if (functionIdString == "null") {
                        continue
                    }
                    id = functionIdString.toLong()
                    hasFunctionId = true
                }
                val recordActionType = ZCActionType.getActionType(type)
                val customActions = report.customActions
                if (recordActionType !== ZCActionType.UNKNOWN && ZCActionType.isAllowedActionInView(recordActionType, report.isListReportComponent)) {
                    if (isPermissionAllowed(recordActionType, report)) {
                        // Custom-function items use the function id both as the action id string
                        // and as the numeric id. The criteria flag is copied from the report's
                        // custom action with the same id, and defaults to false.
                        if (hasFunctionId) {
                            var isCriteriaSet = false
                            for (customAction in customActions) {
                                if (customAction.customActionId == id) {
                                    isCriteriaSet = customAction.isCriteriaSet
                                    break
                                }
                            }
                            action = ZCAction(recordActionType, actionName, id.toString(), id)
                            action.isCriteriaSet = isCriteriaSet
                        } else {
                            action = ZCAction(recordActionType, actionName, typeString)
                        }
                        // ADD actions go to the front, so items EDIT, ADD, DELETE become ADD,
                        // EDIT, DELETE. With several ADDs, the last one read ends up first.
                        if (action.type == ZCActionType.ADD) {
                            menuActionsList.add(0, action)
                        } else {
                            menuActionsList.add(action)
                        }
                    }
                }
            }
        }
        val menuActions = ZCRecordAction(menuActionsList)
        menuActions.recordActionType = ZCRecordActionType.SHOW_LIST_OF_ACTIONS_IN_POPUP
        return menuActions
    }

    /**
     * Because && binds tighter than ||, this is true when the action needs no permission, or when
     * its type is one of the listed ones and the matching report flag is set. EDIT with
     * isEditAllowed false gives false, and a permission-requiring type not listed here also gives
     * false.
     */
    private fun isPermissionAllowed(recordActionType: ZCActionType, report: ZCReport): Boolean {
        return !ZCActionType.isPermissionRequiredField(recordActionType) || recordActionType == ZCActionType.ADD
                && report.isAddAllowed || recordActionType == ZCActionType.EDIT
                && report.isEditAllowed || recordActionType == ZCActionType.BULK_EDIT && report.isBulkEditAllowed || recordActionType == ZCActionType.DELETE
                && report.isDeleteAllowed || recordActionType == ZCActionType.DUPLICATE
                && report.isDuplicateAllowed || recordActionType == ZCActionType.EXPORT
                && report.isExportAllowed || recordActionType == ZCActionType.PRINT
                && report.isPrintAllowed

    }

    /**
     * Builds header actions in the fixed order Search, Filter, Group by, Sort. Search needs at
     * least one column and Filter at least one filter. Group by is left out for map, calendar,
     * timeline and kanban, and Sort for map, calendar and timeline. A null report type allows
     * both.
     */
    private fun getHeaderMenuAction(report: ZCReport): ZCRecordAction {
        val headerActionsList = ArrayList<ZCAction>()
        if (ZCReport.canAddZCAction(report.zcHtmlTag, ZCActionType.SEARCH) && !report.columns.isEmpty()) {
            headerActionsList.add(ZCAction(ZCActionType.SEARCH, "Search", "78900000000201"))
        }
        if (!report.filters.isEmpty() && ZCReport.canAddZCAction(report.zcHtmlTag, ZCActionType.FILTER)) {
            headerActionsList.add(ZCAction(ZCActionType.FILTER, "Filter", "78900000000202"))
        }
        if (report.type == null || report.type !== ZCComponentType.MAP && report.type !== ZCComponentType.CALENDAR && report.type !== ZCComponentType.TIMELINE) {
            if (report.type != ZCComponentType.KANBAN) {
                if (ZCReport.canAddZCAction(report.zcHtmlTag, ZCActionType.GROUP_BY) && ZOHOCreatorReportUtil.isViewHasGroupSupportedFields(report)) {
                    headerActionsList.add(ZCAction(ZCActionType.GROUP_BY, "Group by", "78900000000203"))
                }
            }
            if (ZCReport.canAddZCAction(report.zcHtmlTag, ZCActionType.SORT) && ZOHOCreatorReportUtil.isViewHasSortSupportedFields(report)) {
                headerActionsList.add(ZCAction(ZCActionType.SORT, "Sort", "78900000000204"))
            }
        }
        return ZCRecordAction(headerActionsList)
    }

    /**
     * Parses the layouts XML string and hands each quickview and detailview child to
     * parseQuickOrDetailViewLayout. XML that cannot be parsed raises ZCException code 2 carrying
     * the parser message. An IOException is only printed.
     */
    @Throws(ZCException::class)
    fun parseAndSetLayoutsInView(layoutResponse: String, toReturn: ZCReport, isMobile: Boolean) {
        try {
            val documentBuilderFactory = DocumentBuilderFactory.newInstance()
            val documentBuilder = documentBuilderFactory.newDocumentBuilder()
            val inputSource = InputSource(StringReader(layoutResponse))
            val document = documentBuilder.parse(inputSource)
            val layoutsNode = document.firstChild
            // Records whether the first node of the document is named "layouts". Its children are
            // walked either way.
            toReturn.isLayoutsTagFound = layoutsNode.nodeName == "layouts"
            val layoutsNodeList = layoutsNode.childNodes
            val layoutsNodeCount = layoutsNodeList.length
            for (i in 0 until layoutsNodeCount) {
                val layoutsChild = layoutsNodeList.item(i)
                if (layoutsChild.nodeName == "quickview") {
                    parseQuickOrDetailViewLayout(layoutsChild, toReturn, true)
                    // After a quick view is parsed, the navigation menu gets mobile-specific
                    // actions for plain reports and navigation actions for calendar and timeline,
                    // and always reveals its first action.
                    val onTap = toReturn.navigationMenuAction
                    if (onTap != null) {
                        if (toReturn.type === ZCComponentType.REPORT) {
                            ZCReport.addMobileSpecificActions(toReturn, onTap, isMobile, true)
                        }
                        if (toReturn.type === ZCComponentType.CALENDAR || toReturn.type === ZCComponentType.TIMELINE) {
                            ZOHOCreatorReportUtil.addCalendarNavigationActions(toReturn, onTap)
                        }
                        onTap.isRevealFirstAction = true
                    }
                } else if (layoutsChild.nodeName == "detailview") {
                    parseQuickOrDetailViewLayout(layoutsChild, toReturn, false)
                }
            }
        } catch (e: ParserConfigurationException) {
            e.printStackTrace()
            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "Unable to parse layout's xml string in report meta. \n" + e.message)
        } catch (e: SAXException) {
            e.printStackTrace()
            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "Unable to parse layout's xml string in report meta. \n" + e.message)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Adds one button's action to the caller's shared button list with its slot position. A button
     * with actionid "null" is skipped. A button with an actionid resolves action type 0 with that
     * id, and one without resolves type -1 with id -1. The button's own text overrides action_name
     * as the action's label.
     */
    private fun setButtonActions(node: Node, report: ZCReport, buttonActions: ZCRecordAction, statesListPosition: Int) {
        var id: Long
        var type: Int
        val action: ZCAction
        val nodeAttributes = node.attributes
        var actionName = ""
        if (nodeAttributes.getNamedItem("action_name") != null) {
            actionName = nodeAttributes.getNamedItem("action_name").nodeValue
        }
        if (nodeAttributes.getNamedItem("actionid") != null) {
            val functionIdString = nodeAttributes.getNamedItem("actionid").nodeValue
            if (functionIdString == "null") {
                return
            }
            id = functionIdString.toLong()
            type = 0
        } else {
            id = -1
            type = -1
        }
        val buttonName = node.getStringValue("")!!
        // The same view and permission checks as menu items apply. A rejected button is not added,
        // but the caller still advances the slot counter.
        val recordActionType = ZCActionType.getActionType(type)
        val customActions = report.customActions
        if (recordActionType !== ZCActionType.UNKNOWN && ZCActionType.isAllowedActionInView(recordActionType, report.isListReportComponent)) {
            if (isPermissionAllowed(recordActionType, report)) {
                var isCriteriaSet = false
                for (customAction in customActions) {
                    if (customAction.customActionId == id) {
                        isCriteriaSet = customAction.isCriteriaSet
                        break
                    }
                }
                action = ZCAction(recordActionType, actionName, id.toString(), id)
                action.actionName = buttonName
                action.isCriteriaSet = isCriteriaSet
                action.buttonPosition = statesListPosition
                buttonActions.addAction(action)
            }
        }
    }

    /**
     * Removes in place every action the report's HTML tag does not allow. It does nothing when the
     * report, its tag, the action or its list is null. Null entries are kept. All callers pass
     * false for the long-press flag.
     */
    private fun checkAndUpdateRecordActionsIfInline(report: ZCReport?, recordAction: ZCRecordAction?, isLongpress: Boolean) {
        if (report != null && report.zcHtmlTag != null && recordAction != null && recordAction.actions != null) {
            var index = 0
            val actions = recordAction.actions
            while (index < actions.size) {
                if (actions[index] != null && !ZCReport.canAddZCAction(report.zcHtmlTag, actions[index].type, isLongpress)) {
                    // Stepping back after a removal keeps the next element from being skipped. For
                    // example, with A, B, C where B is disallowed, B is removed at index 1 and C
                    // is then checked at index 1.
                    actions.removeAt(index)
                    index--
                }
                index++
            }
        }
    }

    /**
     * The holder passed in is replaced, not filled, so callers must use the returned value. A list
     * with exactly one action is set to show the header or perform the action directly. Empty and
     * longer lists keep the popup style from getMenuActions.
     */
    private fun parseAndSetActions(node: Node, actionTypeToHolder: ZCRecordAction?, revealFirstAction: Boolean, report: ZCReport): ZCRecordAction {
        var actionTypeToHolder = actionTypeToHolder
        actionTypeToHolder = getMenuActions(node, report)
        if (actionTypeToHolder.actions.size == 1) {
            actionTypeToHolder.recordActionType = ZCRecordActionType.SHOW_HEADER_OR_PERFORM_ACTION
        }
        actionTypeToHolder.isRevealFirstAction = revealFirstAction
        return actionTypeToHolder
    }

    /**
     * Returns the first non-blank character data under the first dsp child of a zml root. A dsp
     * with no non-blank text gives "". Any parse failure becomes ZCException code 2, and a missing
     * zml root or dsp child throws code 2 with a tag-not-found detail.
     */
    @Throws(ZCException::class)
    fun getHTMLContentForPage(response: String): String {
        try {
            val builderFactory = DocumentBuilderFactory.newInstance()
            val documentBuilder = builderFactory.newDocumentBuilder()
            val inputSource = InputSource(StringReader(response))
            val document = documentBuilder.parse(inputSource)
            val zmlNode = document.documentElement
            if (zmlNode.nodeName == "zml") {
                val allChildNodes = zmlNode.childNodes
                val childNodesLength = allChildNodes.length
                for (i in 0 until childNodesLength) {
                    val childNode = allChildNodes.item(i)
                    if (childNode.nodeName == "dsp") {
                        return getCDATAFromNode(childNode)
                    }
                }
            }
        } catch (e: Exception) {
            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "Error occured while parsing HTML Page v2 api response")
        }

        throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "Error occured while parsing HTML Page v2 api response - tag not found")
    }

    /**
     * CharacterData covers text, CDATA sections and comments. The first one that is not blank is
     * returned untrimmed, and "" is returned when none qualifies.
     */
    private fun getCDATAFromNode(node: Node): String {
        val htmlDocumentNodes = node.childNodes
        val nodeCount = htmlDocumentNodes.length
        for (j in 0 until nodeCount) {
            if (htmlDocumentNodes.item(j) is CharacterData) {
                val documentNode = htmlDocumentNodes.item(j) as CharacterData
                val htmlContentForComonent = documentNode.data
                if (htmlContentForComonent != null && htmlContentForComonent.trim().isNotEmpty()) {
                    return htmlContentForComonent
                }
            }
        }
        return ""
    }

    /**
     * Inspects a response document and throws when it describes an error, and returns normally
     * otherwise. An errorlist error throws code 5 with its message when the code is 3002 or when
     * errorlist has exactly one child node. Invalid ticket or OAuth-token messages throw code 10,
     * or code 2 when OAuth is enabled and logout does not go ahead.
     */
    @Throws(ZCException::class)
    fun parseCommonAPIErrorResponseAndThrowException(document: Document?) {
        if (document != null) {
            val documentNodes = document.childNodes
            if (documentNodes != null) {
                val documentNodesCount = documentNodes.length
                for (i in 0 until documentNodesCount) {
                    val documentNode = documentNodes.item(i)
                    if (documentNode.nodeName == "response") {
                        val responseNodes = documentNode.childNodes
                        val responseNodesCount = responseNodes.length
                        for (j in 0 until responseNodesCount) {
                            val responseNode = responseNodes.item(j)
                            if (responseNode.nodeName == "errorlist") {
                                val errorListNodes = responseNode.childNodes
                                val errorListNodesCount = errorListNodes.length
                                for (k in 0 until errorListNodesCount) {
                                    val errorListNode = errorListNodes.item(k)
                                    if (errorListNode.nodeName == "error") {
                                        val errorNodes = errorListNode.childNodes
                                        val errorNodesCount = errorNodes.length
                                        // Missing code or message children leave -1 and "". A
                                        // non-numeric code throws NumberFormatException from
                                        // getIntValue.
                                        var errorCode = -1
                                        var errorMessage = ""
                                        for (l in 0 until errorNodesCount) {
                                            val errorNode = errorNodes.item(l)
                                            if (errorNode.nodeName == "code") {
                                                errorCode = errorNode.getIntValue(-1)
                                            } else if (errorNode.nodeName == "message") {
                                                errorMessage = errorNode.getStringValue("")?:""
                                            }
                                        }
                                        // The length counts every child node of errorlist, text
                                        // nodes included, not just error elements. An error whose
                                        // code is not 3002, in a list with several children, is
                                        // passed over.
                                        if (errorCode == 3002 || errorListNodes.length == 1) {
                                            throw ZCException(errorMessage, 5, "Error code: $errorCode")
                                        }
                                    }
                                }
                            } else if (responseNode.nodeName == "message" || responseNode.nodeName == "description") {
                                val message = responseNode.getStringValue("")?:""
                                // Both message and description children are checked for the two
                                // invalid-credential markers. Any other text is ignored.
                                if (message == "INVALID_TICKET" || message == "INVALID_OAUTHTOKEN") {
                                    if (ZOHOCreator.oAuthImplementationEnabled) {
                                        val zcAuthHelper = ZOHOCreator.zcoAuthHelper
                                        if (zcAuthHelper != null) {
                                            // With OAuth enabled and a helper present, a
                                            // successful logout check throws code 10 with the raw
                                            // message, and a failed one throws a generic code 2
                                            // error. Without a helper, or with OAuth disabled, the
                                            // code 10 exception below is thrown.
                                            if (zcAuthHelper.checkAndLogout()) {
                                                throw ZCException(message, 10)
                                            } else {
                                                throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, message)
                                            }
                                        }
                                    }
                                    throw ZCException(message, 10)
                                }
                            }
                        }
                    }
                }
            }

        }

    }
}
