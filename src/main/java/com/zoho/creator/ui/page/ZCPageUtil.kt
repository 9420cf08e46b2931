/*
 * Gathers the helpers a Creator page uses to parse embed parameters and to host embedded
 * components. Inline tag strings such as "zc_Header=false&Name=John" are split into a ZCHtmlTag,
 * whose flags and leftover field values drive how an embedded form, report, page or record summary
 * appears. The embed builders ask the form or report module helper, or one of the page fragment
 * classes, for a fragment, log an analytics event, and then place the fragment into a FrameLayout
 * through a fragment transaction. Other helpers cover permission lookups, environment naming and
 * URL paths, title bar styling, iframe loading, font injection into page HTML, and clearing files
 * captured from a WebView.
 */
package com.zoho.creator.ui.page

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.utils.JSONParserKt
import com.zoho.creator.framework.utils.JSONParserNew
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZCURL
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.OpenUrlUtil
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCComponentBaseFragment
import com.zoho.creator.ui.base.ZCComponentUtil
import com.zoho.creator.ui.base.ZCComponentViewContainer
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.ARViewerType
import com.zoho.creator.ui.base.interfaces.EmbeddableComponentStateListener
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper
import com.zoho.creator.ui.base.storage.StorageManager
import com.zoho.creator.ui.page.model.EmbedComponentDataHolder
import com.zoho.creator.zml.android.model.FontInfo
import com.zoho.creator.zml.android.model.FontStyle

import java.util.HashMap
import java.util.Locale

import com.zoho.creator.ui.base.StorageUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jsoup.nodes.Element
import org.jsoup.parser.Tag

object ZCPageUtil {

    /**
     * A null or empty string yields a ZCHtmlTag with its default values and empty field values.
     * Otherwise the string is split on every "&" and passed to the array overload, so values
     * cannot themselves contain a raw "&".
     */
    fun getHtmlTagParamsForInlineTags(inlineTags: String?, encodeParamValue: Boolean): ZCHtmlTag {
        return if (!inlineTags.isNullOrEmpty()) {
            val params: Array<String> = inlineTags.split("&".toRegex()).toTypedArray()
            getHtmlTagParamsForInlineTags(params, encodeParamValue)
        } else {
            ZCHtmlTag()
        }
    }

    @JvmStatic
    fun getHtmlTagParamsForInlineTags(paramAttributes: Array<String>, encodeParamValue: Boolean): ZCHtmlTag {
        val zcHtmlTag = ZCHtmlTag()
        var fieldValueParams = ""

        for (paramAttribute in paramAttributes) {
            // Only the first "=" splits the pair, so "a=b=c" gives the value "b=c". Entries with
            // no "=" are skipped entirely.
            val delimIndex = paramAttribute.indexOf("=")
            if (delimIndex != -1) {
                val name = paramAttribute.substring(0, delimIndex)
                var value = paramAttribute.substring(delimIndex + 1)
                // Names and boolean values are matched in lowercase, but the original name and
                // value are what get stored. So "ZC_SuccMsg=Saved" still sets successMessage to
                // "Saved".
                val paramName = name.lowercase(Locale.ROOT)
                val paramValue = value.lowercase(Locale.ROOT)

                // The mobile-view flags default to true through isTrue. A value other than "true"
                // or "false", such as "yes", therefore turns the flag on rather than leaving it as
                // it was.
                when (paramName) {
                    "zc_succmsg" -> zcHtmlTag.successMessage = value
                    "zc_submitval" -> zcHtmlTag.submitBtnName = value
                    "zc_mobileviewtitle", "zc_header" -> zcHtmlTag.hasTitle = isTrue(paramValue, true)
                    "zc_nexturl" -> zcHtmlTag.nextUrl = value
                    "zc_openurlin" -> zcHtmlTag.nextUrlWindowType = JSONParserNew.parseOpenUrlWindowType(value)
                    "zc_resetval" -> zcHtmlTag.resetBtnName = value
                    "zc_hdrfontclr" -> zcHtmlTag.headerTextColor = getColorFromAttrValue(value)
                    "zc_grpfonthdrclr" -> zcHtmlTag.reportGroupHeaderTextcolor = getColorFromAttrValue(value)

                    "zc_mobileviewheadermenu" -> zcHtmlTag.isHeaderMenuAllowed = isTrue(paramValue, true)
                    "zc_mobileviewfootermenu" -> zcHtmlTag.isFooterMenuAllowed = isTrue(paramValue, true)
                    "zc_mobileviewsearch" -> zcHtmlTag.isSearchAllowed = isTrue(paramValue, true)
                    "zc_mobileviewgroup" -> zcHtmlTag.isGroupByAllowed = isTrue(paramValue, true)
                    "zc_mobileviewsort" -> zcHtmlTag.isSortAllowed = isTrue(paramValue, true)
                    "zc_mobileviewautofilter" -> zcHtmlTag.isAutoFilterAllowed = isTrue(paramValue, true)
                    "zc_mobileviewcustomfilter" -> zcHtmlTag.isCustomFilterAllowed = isTrue(paramValue, true)
                    "zc_mobileviewaddrec" -> zcHtmlTag.isAddRecordAllowed = isTrue(paramValue, true)
                    "zc_mobileviewdelbulkrec" -> zcHtmlTag.isBulkDeleteAllowed = isTrue(paramValue, true)
                    "zc_mobileviewduplbulkrec" -> zcHtmlTag.isBulkDuplicateAllowed = isTrue(paramValue, true)
                    "zc_mobilevieweditbulkrec" -> zcHtmlTag.isBulkEditAllowed = isTrue(paramValue, true)
                    "zc_mobileviewexport" -> zcHtmlTag.isRecordExportAllowed = isTrue(paramValue, true)
                    "zc_mobileviewreccount" -> zcHtmlTag.isShowRecordsCount = isTrue(paramValue, true)

                    else -> {
                        // Report flags are consumed first. Any other name on the web-only list is
                        // dropped without setting anything, and every remaining pair is treated as
                        // a field value for the embedded component.
                        if (!isReportParamsFoundAndSet(zcHtmlTag, paramName, paramValue) && !isWebRelatedParams(paramName)) {
                            var delim = ""
                            // The "&" separator is added only between entries, so the first kept
                            // pair has no leading "&".
                            if (fieldValueParams.isNotEmpty() && !fieldValueParams.endsWith("&")) {
                                delim = "&"
                            }
                            // With encodeParamValue set, only the value is URL-encoded through
                            // ZCBaseUtilKt; the name is appended as received.
                            fieldValueParams += delim + name + "=" + if (encodeParamValue) ZCBaseUtilKt.getUrlEncodedValue(value) else value
                        }
                    }
                }
            }
        }

        // fieldValueParams is always assigned, so a tag built from input with no field pairs
        // carries an empty string here, never null.
        zcHtmlTag.fieldValueParams = fieldValueParams
        return zcHtmlTag
    }

    /**
     * Returns true only when the name is one of the report permission flags it recognises and has
     * just set. Each flag falls back to its current value on the tag, so a value like "maybe"
     * leaves the flag unchanged. Every name matched here also appears in isWebRelatedParams, but
     * this method runs first and so wins.
     */
    private fun isReportParamsFoundAndSet(tag: ZCHtmlTag, paramName: String, paramValue: String): Boolean {
        when (paramName) {
            "zc_addrec" -> tag.isAddRecordAllowed = isTrue(paramValue, tag.isAddRecordAllowed)

            "zc_editrec" -> tag.isEditRecordAllowed = isTrue(paramValue, tag.isEditRecordAllowed)

            "zc_delrec" -> tag.isDeleteRecordAllowed = isTrue(paramValue, tag.isDeleteRecordAllowed)

            "zc_duplrec" -> tag.isDuplicateRecordAllowed = isTrue(paramValue, tag.isDuplicateRecordAllowed)

            "zc_print" -> tag.isPrintAllowed = isTrue(paramValue, tag.isPrintAllowed)

            "zc_export" -> tag.isRecordExportAllowed = isTrue(paramValue, tag.isRecordExportAllowed)

            "zc_search" -> tag.isSearchAllowed = isTrue(paramValue, tag.isSearchAllowed)

            "zc_footer" -> tag.isShowRecordsCount = isTrue(paramValue, tag.isShowRecordsCount)

            else -> return false
        }

        return true
    }

    /**
     * Only the exact strings "true" and "false" are recognised, and callers have already
     * lowercased them. Null or any other text returns defaultValue.
     */
    private fun isTrue(paramValue: String?, defaultValue: Boolean): Boolean {
        if (paramValue != null) {
            if (paramValue == "true") {
                return true
            } else if (paramValue == "false") {
                return false
            }
        }

        return defaultValue
    }

    /**
     * Lists the parameters that only affect web rendering, so the inline parser drops them instead
     * of passing them on as field values. The name is lowercased again here, which makes the check
     * safe for callers that pass mixed case.
     */
    private fun isWebRelatedParams(paramName: String?): Boolean {
        if (paramName != null && paramName.isNotEmpty()) {
            val value = paramName.lowercase(Locale.ROOT)
            when (value) {
                "zc_addrec", "zc_altrowclr", "zc_bdrclr", "zc_bgclr", "zc_calfield", "zc_colmenu", "zc_delrec",
                "zc_duplrec", "zc_editbulkrec", "zc_editrec", "zc_export", "zc_filter", "zc_footer", "zc_paging",
                "zc_print", "zc_reclimit", "zc_recselect", "zc_saverec", "zc_search", "zc_secheader", "zc_summary",
                "zc_sumrow" -> return true

                else -> return false
            }
        } else {
            return false
        }
    }

    /**
     * Tries, in order, Android's own parser for "#rrggbb" or named colours, then an "rgb(...)" or
     * "argb(...)" form, then the same text with "#" in front. Null input and anything that fails
     * every attempt give Color.WHITE.
     */
    private fun getColorFromAttrValue(colorStr: String?): Int {
        val color = colorStr?.lowercase(Locale.ROOT) ?: return Color.WHITE
        try {
            return Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            // "rgba(...)" also starts with "rgb", so it takes this branch too.
            if (color.startsWith("rgb") || color.startsWith("argb")) {
                try {
                    // Spaces are removed before splitting. "rgb(255, 0, 0)" becomes "255,0,0" and
                    // then Color.rgb(255, 0, 0).
                    var rgbcolor = color.replace(" ".toRegex(), "")
                    rgbcolor = rgbcolor.subSequence(rgbcolor.indexOf("(") + 1, rgbcolor.indexOf(")")).toString()
                    val rgbSplit = rgbcolor.split(",".toRegex()).toTypedArray()
                    // Three parts go to Color.rgb. Four parts go to Color.argb in the order
                    // written, so the first number is taken as alpha. Any other count falls
                    // through to the white fallback below.
                    if (rgbSplit.size == 3) {
                        return Color.rgb(rgbSplit[0].toInt(), rgbSplit[1].toInt(), rgbSplit[2].toInt())
                    } else if (rgbSplit.size == 4) {
                        return Color.argb(rgbSplit[0].toInt(), rgbSplit[1].toInt(), rgbSplit[2].toInt(), rgbSplit[3].toInt())
                    }
                } catch (e: Exception) {
                    return Color.WHITE
                }
            } else {
                try {
                    // Handles hex written without a hash. "ff0000" fails the first parse but
                    // succeeds here as "#ff0000".
                    return Color.parseColor("#$color")
                } catch (e1: IllegalArgumentException) {
                }
            }
            return Color.WHITE
        }
    }

    @JvmStatic
    fun getViewForEmbedZCForm(activity: Activity, zcComponent: ZCComponent, tag: ZCHtmlTag?, container: ZCComponentViewContainer?, stateListener: EmbeddableComponentStateListener?, frameLayout: FrameLayout?, viewId: Int, fragmentTag: String?, parentFragment: Fragment?): View {
        val formFragment = getFragmentForEmbedZCForm(zcComponent, tag, container, stateListener)
        return getFrameLayoutWithFragment(formFragment, activity, frameLayout, viewId, fragmentTag, parentFragment)
    }

    @JvmStatic
    fun getFragmentForEmbedZCForm(zcComponent: ZCComponent, tag: ZCHtmlTag?, container: ZCComponentViewContainer?, stateListener: EmbeddableComponentStateListener?): Fragment {
        val formModuleUIHelper = ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java)
        val formFragment = formModuleUIHelper.getFormFragmentToEmbedForm(zcComponent, tag, container, stateListener)
        addEventForEmbedComponents(zcComponent.type, 10004)
        return formFragment
    }

    @JvmStatic
    fun getViewForEmbedReport(activity: Activity, zcComponent: ZCComponent, tag: ZCHtmlTag?, reportProperties: ReportProperties?, embedComponentViewContainer: ZCComponentViewContainer?, stateListener: EmbeddableComponentStateListener?, parentViewId: Int, frameLayout: FrameLayout?, fragmentTag: String?, parentFragment: Fragment?): View {
        val fragment = getFragmentForEmbedReport(zcComponent, tag, reportProperties, embedComponentViewContainer, stateListener)
        return getFrameLayoutWithFragment(fragment, activity, frameLayout, parentViewId, fragmentTag, parentFragment)
    }

    @JvmStatic
    fun getFragmentForEmbedReport(zcComponent: ZCComponent, tag: ZCHtmlTag?, reportProperties: ReportProperties?, embedComponentViewContainer: ZCComponentViewContainer?, stateListener: EmbeddableComponentStateListener?): Fragment {
        val reportModuleUIHelper = ZCBaseDelegate.getHelper(ReportModuleUIHelper::class.java)
        val fragment = reportModuleUIHelper.getFragmentForEmbedReport(zcComponent, tag, reportProperties, embedComponentViewContainer, stateListener)
        addEventForEmbedComponents(zcComponent.type, 10002)
        return fragment
    }

    @JvmStatic
    fun getViewForEmbedPage(activity: Activity, zcComponent: ZCComponent, tag: ZCHtmlTag?, container: ZCComponentViewContainer?, stateListener: EmbeddableComponentStateListener?, parentViewId: Int, frameLayout: FrameLayout?, parentFragment: Fragment?): View {
        val fragment = getFragmentForEmbedPage(zcComponent, tag, container, stateListener)
        addEventForEmbedComponents(zcComponent.type, 10001)
        return getFrameLayoutWithFragment(fragment, activity, frameLayout, parentViewId, null, parentFragment)
    }

    @JvmStatic
    fun getViewForEmbedRecordSummary(activity: Activity, zcComponent: ZCComponent, tag: ZCHtmlTag?, recordId: String, container: ZCComponentViewContainer?, stateListener: EmbeddableComponentStateListener?, viewId: Int, frameLayout: FrameLayout?, parentFragment: Fragment?): View {
        val fragment = getFragmentForEmbedRecordSummary(zcComponent, tag, recordId, container, stateListener)
        return getFrameLayoutWithFragment(fragment, activity, frameLayout, viewId, null, parentFragment)
    }

    /**
     * Logs no analytics event, and it hands reportProperties on so a report resolved later can
     * still use them.
     */
    fun getViewForUnknownEmbedComponent(activity: Activity, zcComponent: ZCComponent, tag: ZCHtmlTag?, container: ZCComponentViewContainer?, stateListener: EmbeddableComponentStateListener?, reportProperties: ReportProperties?, viewId: Int, frameLayout: FrameLayout?, parentFragment: Fragment?): View {
        val fragment = getFragmentForUnknownEmbedComponent(zcComponent, tag, container, stateListener, reportProperties)
        return getFrameLayoutWithFragment(fragment, activity, frameLayout, viewId, null, parentFragment)
    }

    @JvmStatic
    fun getFragmentForEmbedRecordSummary(zcComponent: ZCComponent, tag: ZCHtmlTag?, recordId: String, container: ZCComponentViewContainer?, stateListener: EmbeddableComponentStateListener?): Fragment {
        val reportModuleUIHelper = ZCBaseDelegate.getHelper(ReportModuleUIHelper::class.java)
        val fragment = reportModuleUIHelper.getFragmentForEmbedRecordSummary(zcComponent, tag, recordId, container, stateListener)
        addEventForEmbedComponents(zcComponent.type, 10003)
        return fragment
    }

    /**
     * Builds the host layout and schedules the fragment into it. If frameLayout is null a new one
     * is created, so activity must then be non-null. A null fragment returns the layout untouched,
     * without an id.
     */
    private fun getFrameLayoutWithFragment(fragment: Fragment?, activity: Activity?, frameLayout: FrameLayout?, viewId: Int, fragmentTag: String?, parentFragment: Fragment?): FrameLayout {
        var layout: FrameLayout = frameLayout ?: FrameLayout(activity!!)
        if (fragment == null) {
            return layout
        }
        // The layout's id is the container the transaction targets, so it must be set before
        // replace is called.
        layout.isScrollContainer = true
        // A viewId of -1 means the caller has no fixed id. On API 17 and above a fresh id is
        // generated; below that the layout keeps -1.
        if (viewId != -1) {
            layout.id = viewId
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layout.id = View.generateViewId()
        } else {
            layout.id = viewId
        }
        var fragmentManager: FragmentManager? = null
        // A parent fragment that is attached to an activity hosts the embed in its child fragment
        // manager, so the embed follows the parent's lifecycle. Otherwise the activity's support
        // fragment manager is used, and the activity must then be an AppCompatActivity.
        if (parentFragment?.activity != null) {
            fragmentManager = parentFragment.childFragmentManager
        } else {
            fragmentManager = (activity as AppCompatActivity?)?.supportFragmentManager
        }
        val fragTransaction = fragmentManager!!.beginTransaction()
        // replace removes any fragment already held in a container with this id. The transaction
        // runs later, so the returned layout must be in the view hierarchy by then for the manager
        // to find it by id.
        fragTransaction.replace(layout.id, fragment, fragmentTag)
        // commitAllowingStateLoss does not throw if the host's state has already been saved; the
        // transaction may then be lost on restore.
        fragTransaction.commitAllowingStateLoss()
        return layout
    }

    /**
     * Returns whatever fragment currently fills R.id.fragment_place, and only for a
     * ZCBaseActivity. Any other activity gets null.
     */
    fun getPageFragment(activity: Activity): Fragment? {
        if (activity is ZCBaseActivity) {
            return activity.supportFragmentManager.findFragmentById(R.id.fragment_place)
        }
        return null
    }

    @JvmStatic
    fun getFragmentForEmbedPage(zcComponent: ZCComponent, tag: ZCHtmlTag?, container: ZCComponentViewContainer?, stateListener: EmbeddableComponentStateListener?): Fragment {
        var componentFragment: ZCComponentBaseFragment<*>? = null
        if (ZCComponentType.ZML_PAGE == zcComponent.type) {
            componentFragment = ZMLPageFragment()
        } else if (ZCComponentType.PAGE == zcComponent.type) {
            componentFragment = HTMLPageFragment()
        }
        if (componentFragment == null) {
            val deferredFragment = SectionFetchFragment()
            val embedComponentDataHolder = EmbedComponentDataHolder(zcComponent, tag)
            embedComponentDataHolder.stateListener = stateListener
            embedComponentDataHolder.viewContainer = container
            deferredFragment.setComponentData(embedComponentDataHolder)
            return deferredFragment
        } else {
            ZCComponentUtil.configureComponentFragmentToEmbed(componentFragment, zcComponent, tag, container, stateListener)
            return componentFragment
        }
    }

    /**
     * Always returns a SectionFetchFragment, whatever the component type. Unlike the page
     * fallback, it also keeps reportProperties in the holder.
     */
    internal fun getFragmentForUnknownEmbedComponent(zcComponent: ZCComponent, tag: ZCHtmlTag?, container: ZCComponentViewContainer?, stateListener: EmbeddableComponentStateListener?, reportProperties: ReportProperties?): SectionFetchFragment {
        val deferredFragment = SectionFetchFragment()
        val embedComponentDataHolder = EmbedComponentDataHolder(zcComponent, tag)
        embedComponentDataHolder.stateListener = stateListener
        embedComponentDataHolder.viewContainer = container
        embedComponentDataHolder.reportProperties = reportProperties
        deferredFragment.setComponentData(embedComponentDataHolder)
        return deferredFragment
    }

    /**
     * A null component type is still logged, with a placeholder string as the type.
     */
    private fun addEventForEmbedComponents(componentType: ZCComponentType?, eventId: Int) {
        val eventParams = HashMap<String, String>()
        eventParams["embedPage_Type"] = componentType?.typeConstant ?: "Component type not found"
        ZOHOCreator.addJAnalyticsEvent(eventId, eventParams)
    }

    /**
     * Returns false for a null fragment, an empty iframe name or an empty URL. For a ZML page the
     * fragment is first swapped for the container that getTargetIframeContainer returns for that
     * iframe name; the load happens only if the final target is an HTMLPageFragment.
     */
    fun findAndLoadUrlInIframe(fragment: Fragment?, iframeComponentName: String?, url: String?): Boolean {
        var targetIframeFragment: Fragment? = fragment ?: return false
        if (TextUtils.isEmpty(iframeComponentName) || TextUtils.isEmpty(url)) {
            return false
        }
        if (targetIframeFragment is ZMLPageFragment) {
            targetIframeFragment = targetIframeFragment.getTargetIframeContainer(targetIframeFragment, iframeComponentName!!)
        }
        if (targetIframeFragment is HTMLPageFragment) {
            return targetIframeFragment.findIframeAndLoadComponent(url!!, iframeComponentName, true)
        }
        return false
    }

    @JvmStatic
    fun getDisplayNameFromLinkName(linkName: String?): String {
        // Null or empty gives "". Otherwise every underscore becomes a space, so "order_details"
        // becomes "order details".
        return if (linkName?.isEmpty() != false) "" else linkName.replace("_".toRegex(), " ")
    }

    @JvmStatic
    fun isComponentHasPermission(componentLinkName: String?, sections: List<ZCSection>?): Boolean {
        if (componentLinkName == null || sections == null) {
            return false
        }
        val sectionCount = sections.size
        for (sectionIndex in 0 until sectionCount) {
            val section = sections[sectionIndex]
            val componentCount = section.components.size
            for (componentIndex in 0 until componentCount) {
                if (section.components[componentIndex].componentLinkName == componentLinkName) {
                    return true
                }
            }
            val hiddenComponentCount = section.hiddenComponents.size
            for (hiddenComponentIndex in 0 until hiddenComponentCount) {
                if (section.hiddenComponents[hiddenComponentIndex].componentLinkName == componentLinkName) {
                    return true
                }
            }
        }
        return false
    }

    fun getCreatorLiveUrl(): String {
        return ZCURL.getCreatorServerURL()
    }

    /**
     * FORM is checked first, then the page and report type groups from ZCComponent. Any other
     * type, including null, gives "".
     */
    fun getComponentTypeUrlConstant(componentType: ZCComponentType?): String {
        if (componentType == ZCComponentType.FORM) {
            return "form"
        } else if (ZCComponent.isPageComponent(componentType)) {
            return "page"
        } else if (ZCComponent.isReportComponent(componentType)) {
            return "report"
        } else {
            return ""
        }
    }

    /**
     * Takes a zero-based loop index. An index of 0 gives embed_component_1 and 14 gives
     * embed_component_15. Other indexes give -1, which getFrameLayoutWithFragment treats as a
     * request to generate an id when it is passed in as viewId.
     */
    fun getResourceEmbedContainerId(loopItem: Int): Int {
        when (loopItem + 1) {
            1 -> return R.id.embed_component_1
            2 -> return R.id.embed_component_2
            3 -> return R.id.embed_component_3
            4 -> return R.id.embed_component_4
            5 -> return R.id.embed_component_5
            6 -> return R.id.embed_component_6
            7 -> return R.id.embed_component_7
            8 -> return R.id.embed_component_8
            9 -> return R.id.embed_component_9
            10 -> return R.id.embed_component_10
            11 -> return R.id.embed_component_11
            12 -> return R.id.embed_component_12
            13 -> return R.id.embed_component_13
            14 -> return R.id.embed_component_14
            15 -> return R.id.embed_component_15
            else -> return -1
        }
    }

    /**
     * Applies the embed title bar colours first, then shows the bar only when the component's
     * ZCHtmlTag asks for a title. A missing tag hides the bar.
     */
    internal fun configureEmbedPageTitleView(fragmentView: View, zcComponent: ZCComponent) {
        val context = fragmentView.context
        val titleLayout = fragmentView.findViewById<RelativeLayout>(R.id.individual_view_title_layout)
        titleLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.embed_page_titlebar_bgcolor))
        val titleText: TextView = titleLayout.findViewById<ZCCustomTextView>(R.id.individual_view_title_textview)
        titleText.setTextColor(ContextCompat.getColor(context, R.color.embed_page_titlebar_textcolor))
        val htmlTag = zcComponent.zcHtmlTag
        if (htmlTag != null && htmlTag.hasTitle) {
            titleLayout.visibility = View.VISIBLE
            titleText.visibility = View.VISIBLE
            // Underscores in the component name are shown as spaces, and an empty name gives an
            // empty title.
            val componentName = if (TextUtils.isEmpty(zcComponent.componentName)) "" else zcComponent.componentName.replace("_".toRegex(), " ")
            titleText.text = componentName
            // Color.WHITE is -1 as an int. A header colour that parsed to white, or fell back to
            // white, therefore keeps the default text colour set above.
            if (htmlTag.headerTextColor != -1) {
                titleText.setTextColor(htmlTag.headerTextColor)
            }
        } else {
            titleLayout.visibility = View.GONE
        }
    }

    /**
     * The current component's app is reused only when owner, link name and environment all match.
     * Otherwise a new ZCApplication is built, using the link name for both name arguments, and it
     * takes over the current app's demo user.
     */
    fun getApplicationForEmbedComponent(currentComponent: ZCComponent, appOwner: String, applinkName: String, environment: ZCEnvironment): ZCApplication {
        val componentApp: ZCApplication?
        if (appOwner == currentComponent.appOwner && applinkName == currentComponent.appLinkName && environment == currentComponent.zcApp.currentEnvironment) {
            componentApp = currentComponent.zcApp
        } else {
            componentApp = ZCApplication(appOwner, applinkName, applinkName, true, null)
            componentApp.currentEnvironment = environment
            componentApp.currentDemoUser = currentComponent.zcApp.currentDemoUser
        }
        return componentApp
    }

    /**
     * Any environment other than DEVELOPMENT or STAGE maps to "production".
     */
    fun getEnvironmentString(environment: ZCEnvironment): String {
        if (environment == ZCEnvironment.DEVELOPMENT) {
            return "development"
        } else if (environment == ZCEnvironment.STAGE) {
            return "stage"
        } else {
            return "production"
        }
    }

    /**
     * Parsing is left to OpenUrlUtil, which reads the environment as it appears in a URL.
     */
    fun getEnvironmentEnum(value: String): ZCEnvironment {
        return OpenUrlUtil.getEnvironmentEnumFromStringInUrl(value)
    }

    /**
     * Production leaves the link name alone. Example: "sales" in STAGE gives
     * "environment/stage/sales".
     */
    fun getAppLinkNameWithEnvironmentPath(appLinkName: String, environment: ZCEnvironment): String {
        var appPath = appLinkName
        if (environment == ZCEnvironment.DEVELOPMENT) {
            appPath = "environment/development/" + appLinkName
        } else if (environment == ZCEnvironment.STAGE) {
            appPath = "environment/stage/" + appLinkName
        }
        return appPath
    }

    /**
     * Delegates to JSONParserKt, which builds the download URL pair from the stored field value
     * and the application.
     */
    fun getCreatorFileDownloadUrlPair(fieldValue: String?, creatorApplication: ZCApplication?): URLPair? {
        return JSONParserKt.getCreatorFileDownloadUrlPair(fieldValue, creatorApplication)
    }

    /**
     * Needs both the IFRAME window type and a non-blank window name, since the name picks which
     * iframe receives the URL.
     */
    fun isIframeOpenUrl(openUrl: ZCOpenUrl): Boolean {
        return ZCOpenUrl.WindowType.IFRAME == openUrl.openUrlWindowType && !openUrl.openUrlWindowName.isBlank()
    }

    /**
     * The default config turns off model annotation and the done action for the given viewer type.
     */
    fun getARViewerDefaultConfig(type: ARViewerType): ARViewerConfig {
        val config = ARViewerConfig(type)
        config.isModelAnnotationAllowed = false
        config.isDoneActionEnabled = false
        return config
    }

    /**
     * Acts only when the container's height is WRAP_CONTENT. A null container or one without
     * layout params is left alone. fragmentView must already have layout params.
     */
    internal fun configureEmbedPageFragmentContainerHeightIfUnavailable(context: Context, fragmentView: View, fragContainer: ViewGroup?) {
        val isMatchParent = fragContainer != null && (fragContainer.layoutParams?.height ?: 0) == ViewGroup.LayoutParams.WRAP_CONTENT
        if (isMatchParent) { // a wrap_content container gets 70% of the device's larger dimension
            val fragViewParam = fragmentView.layoutParams
            // Example: a larger device dimension of 2000 px gives a fragment height of 1400 px.
            fragViewParam.height = (ZCBaseUtil.getDeviceLargeSize(context) * 0.7f).toInt()
            fragmentView.layoutParams = fragViewParam
        }
    }

    /**
     * The existence check runs on the calling thread. The delete runs on the IO dispatcher inside
     * a new Main-scoped coroutine, so this method returns before the folder is gone.
     */
    fun deleteCapturedMediaFilesInWebView(context: Context) {
        val storage = StorageManager.externalPrivateStorage
        val mediaCaptureFolderPathForWebview = ZCBaseUtilKt.getMediaCapturePathForWebview(context)
        val mediaCaptureFolder = storage.getExternalPrivateDir(context, mediaCaptureFolderPathForWebview)
        if (mediaCaptureFolder.exists()) {
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    StorageUtil.deleteFileOrDirectoryIfExists(mediaCaptureFolder)
                }
            }
        }
    }

    internal fun handleScriptActionsInPage(activity: ZCBaseActivity, fragment: Fragment, resultCode: Int, requestCode: Int, returnedIntent: Intent?, zcComponent: ZCComponent): Boolean {
        // The lambda lets the shared helper set this page's component as
        // ZOHOCreator.currentComponent; when it runs is up to that helper. The Boolean result
        // comes straight from the helper.
        return ZCBaseUtilKt.handleScriptActionsInComponent(activity, fragment, resultCode, requestCode, returnedIntent) { ZOHOCreator.currentComponent = zcComponent }
    }

    /**
     * Returns a helper only when the activity was opened as a popup, its intent carries the helper
     * key, and the object stored under that key is an IframeHelperForPopup. Any other case gives
     * null.
     */
    internal fun getIframeHelperInstanceIfPopupWindow(activity: AppCompatActivity): IframeHelperForPopup? {
        if (ZCBaseUtilKt.isActivityOpenedAsPopup(activity)) {
            val activityIntent = activity.intent
            val iframeHelperKey = activityIntent?.getStringExtra("IFRAME_HELPER_OBJECT_KEY_FOR_POPUP")
            if (iframeHelperKey != null) {
                val helperObj = ZCBaseUtil.getUserObject(iframeHelperKey)
                if (helperObj is IframeHelperForPopup) {
                    return helperObj
                }
            }
        }
        return null
    }

    fun getTypeface(context: Context, fontInfo: FontInfo): Typeface? {
        // Only the style from fontInfo is used to pick a ZCCustomTextStyle, with any unlisted
        // style mapping to NORMAL. The typeface itself comes from TypefaceManager.
        val customTextStyle = when (fontInfo.fontStyle) {
            FontStyle.REGULAR -> ZCCustomTextStyle.NORMAL
            FontStyle.BOLD -> ZCCustomTextStyle.BOLD
            FontStyle.ITALIC -> ZCCustomTextStyle.ITALIC
            FontStyle.BOLD_ITALIC -> ZCCustomTextStyle.BOLD_ITALIC
            else -> ZCCustomTextStyle.NORMAL
        }
        return TypefaceManager.getInstance().getTypeface(context, customTextStyle)
    }

    /**
     * Null or blank URLs add nothing. Otherwise a style element declares a ZCRegular font from the
     * URL and applies it to body and button text.
     */
    fun insertFontFaceConfigurationToHtml(headElement: Element, googleFontUrl: String?) {
        if (googleFontUrl != null && !googleFontUrl.isBlank()) {
            val fontElement = Element(Tag.valueOf("style"), "")
                .html(
                    "@font-face {font-family: 'ZCRegular';" +
                            "src: url('$googleFontUrl') } body { font-family:ZCRegular; }" +
                            " button { font-family:ZCRegular; }"
                )
            // The style is inserted ahead of the head's existing children. Later page styles of
            // equal specificity therefore still override this font.
            if (headElement.childrenSize() > 0) {
                headElement.child(0).before(fontElement)
            } else {
                headElement.appendChild(fontElement)
            }
        }
    }
}
