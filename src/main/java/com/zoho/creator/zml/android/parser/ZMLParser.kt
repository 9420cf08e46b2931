/*
 * Turns a ZML markup string into a ZMLPage model. The string is parsed to DOM, and the first zml
 * root supplies the page attributes, the relationship JSON, the client tasks, and either a single
 * snippet page or a tree of rows, columns and leaf elements. getElementInPage dispatches on tag
 * names. The row, column and panel builders recurse back through it, keeping only the children
 * isSupportedChildElement allows. parseAndSetPropertiesToElement and ensureAlignmentProperties
 * give most elements their shared box, action and alignment values. Chart and gauge builders read
 * JSON held in the node's character data, while parseUpdatedZMLForElements and
 * parseAndSetExternalData patch an already built page in place.
 */
package com.zoho.creator.zml.android.parser

import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import com.zoho.creator.zml.android.model.ARDirectInput
import com.zoho.creator.zml.android.model.BackgroundImage
import com.zoho.creator.zml.android.model.ButtonStyle
import com.zoho.creator.zml.android.model.ChartColumnData
import com.zoho.creator.zml.android.model.ChartDataSet
import com.zoho.creator.zml.android.model.ChartSeries
import com.zoho.creator.zml.android.model.Float3
import com.zoho.creator.zml.android.model.FontFamily
import com.zoho.creator.zml.android.model.FontSizeMap
import com.zoho.creator.zml.android.model.GaugeRange
import com.zoho.creator.zml.android.model.PageAction
import com.zoho.creator.zml.android.model.PageButton
import com.zoho.creator.zml.android.model.PageChart
import com.zoho.creator.zml.android.model.PageColumn
import com.zoho.creator.zml.android.model.PageElement
import com.zoho.creator.zml.android.model.PageElementContainer
import com.zoho.creator.zml.android.model.PageEmbed
import com.zoho.creator.zml.android.model.PageGauge
import com.zoho.creator.zml.android.model.PageImage
import com.zoho.creator.zml.android.model.PagePanel
import com.zoho.creator.zml.android.model.PageRow
import com.zoho.creator.zml.android.model.PageSearch
import com.zoho.creator.zml.android.model.PageSnippet
import com.zoho.creator.zml.android.model.PageText
import com.zoho.creator.zml.android.model.PageWidget
import com.zoho.creator.zml.android.model.RelatedComponent
import com.zoho.creator.zml.android.model.RelatedElement
import com.zoho.creator.zml.android.model.TextStyle
import com.zoho.creator.zml.android.model.Title
import com.zoho.creator.zml.android.model.Viewer
import com.zoho.creator.zml.android.model.ZMLPage
import com.zoho.creator.zml.android.util.ZMLException
import com.zoho.creator.zml.android.util.ZMLUtil
import java.util.Locale
import java.util.Random
import javax.xml.xpath.XPathExpressionException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.w3c.dom.CharacterData
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Keeps no per-call state: every method works only on its arguments and on the page passed in, and
 * the only member holding data is the read-only chartMap.
 */
object ZMLParser {
    /**
     * Builds the complete page model from markup. Only XPathExpressionException is wrapped as
     * ZMLException(501, message); any other exception thrown while parsing propagates as it is. If
     * the string has no top-level zml node, the returned page carries whatever defaults ZMLPage
     * starts with.
     */
    @Throws(ZMLException::class)
    fun getZMLPage(zmlString: String): ZMLPage {
        val page: ZMLPage = ZMLPage()
        try {
            val document: Document? = ZMLUtil.stringToDocument(zmlString)
            ZMLUtil.removeEmptyTextnode(document)
            val rootNodes = document!!.childNodes
            // Only the first top-level node named zml is processed; the break at the end of its
            // body means any later zml roots are ignored.
            for (rootIndex in 0 until rootNodes.length) {
                val node = rootNodes.item(rootIndex)
                if (node.nodeName != "zml") {
                    continue
                }
                val documentNodes: NodeList = node.childNodes

                // Root attributes are read before any child element is built, which matters
                // because getSnippetElement copies page.fontIconFileUrl into each snippet it
                // creates. Unknown attribute names are ignored, and bgColor is resolved with the
                // page's current colour passed as the default.
                val attrs = node.attributes
                for (attrIndex in 0 until attrs.length) {
                    val attrValue = attrs.item(attrIndex).nodeValue
                    val attrName = attrs.item(attrIndex).nodeName

                    when (attrName) {
                        "fontUrl" -> page.fontIconFileUrl = attrValue
                        "bgColor" -> page.bgColor = ZMLUtil.getColor(attrValue, page.bgColor)
                        "pdf" -> page.isPdfEnabled = ZMLUtil.toBoolean(attrValue)
                        "print" -> page.isPrintEnabled = ZMLUtil.toBoolean(attrValue)
                    }

                }

                // The relationships node is looked up by name among the root's direct children, so
                // its position among siblings does not matter. Blank character data leaves the
                // page's related components unset.
                val relationshipNode: Node? = getNodeFromNodeList("relationships", documentNodes)
                if (relationshipNode != null) {
                    val relationShipString: String = getCDATAFromNode(relationshipNode)
                    if (!TextUtils.isEmpty(relationShipString)) {
                        page.setRelatedComponents(parseRelationShips(relationShipString))
                    }
                }

                // Children are handled in document order, so a later dsp or layout node replaces
                // the pageRows set by an earlier one. A tasks node contributes only its first
                // non-blank character data chunk, as getCDATAFromNode returns.
                for (attrIndex in 0 until documentNodes.length) {
                    val documentNode: Node = documentNodes.item(attrIndex)
                    when (documentNode.nodeName) {
                        "tasks" -> page.clientTaskString = getCDATAFromNode(documentNode)
                        "dsp" -> {
                            // A dsp page becomes one row of type 1 holding one column of type 2
                            // that holds the snippet, the same wrapper getRowsForStackedLayout
                            // builds around each collected element.
                            val snippet = getSnippetElement(page, documentNode)
                            if (snippet is PageSnippet) {
                                snippet.isHtmlPage = true
                                val row = PageRow(1)
                                val column = PageColumn(2)
                                row.addChildElement(column)
                                column.addChildElement(snippet)
                                page.pageRows = mutableListOf(row)
                            }
                        }
                        "layout" -> {
                            // Starting from the page's current values means that any deviceConfig
                            // other than "actual" and any displayType other than "plain" keep
                            // whatever ZMLPage already holds.
                            var layoutType = page.layoutType
                            var displayType = page.displayType

                            val layoutConfigNodeAttrs: NamedNodeMap = documentNode.attributes
                            if (layoutConfigNodeAttrs.getNamedItem("deviceConfig") != null) {
                                val configValue: String? = layoutConfigNodeAttrs.getNamedItem("deviceConfig").nodeValue
                                if (configValue != null && configValue == "actual") {
                                    layoutType = "actual"
                                }
                            }
                            if (layoutConfigNodeAttrs.getNamedItem("displayType") != null) {
                                val displayValue: String? = layoutConfigNodeAttrs.getNamedItem("displayType").nodeValue
                                if (displayValue != null && displayValue == "plain") {
                                    displayType = "plain"
                                }
                            }
                            // layoutType must be stored on the page before the rows are built,
                            // because getRowElement reads page.layoutType to decide whether to
                            // call addAdjustingTitleToRowIfNeeded for a plain row.
                            page.displayType = displayType
                            page.layoutType = layoutType
                            page.pageRows = if ("actual" == layoutType) {
                                getRowsForActualLayout(page, documentNode)
                            } else {
                                getRowsForStackedLayout(page, documentNode)
                            }
                        }
                    }
                }
                break
            }
            // Runs after the whole tree exists: if ZMLUtil.getSingleElementInstance hands back a
            // PageSnippet, that snippet is flagged as the page's single snippet, and any other
            // result is left alone.
            val pageElement = ZMLUtil.getSingleElementInstance(page)
            if (pageElement is PageSnippet) {
                pageElement.isSingleSnippet = true
            }
        } catch (e: XPathExpressionException) {
            throw ZMLException(501, e.message)
        }
        return page
    }

    /**
     * Returns the data of the first CharacterData child whose trimmed text is non-empty, returning
     * that data untrimmed. In W3C DOM, text, CDATA and comment nodes all extend CharacterData, so
     * the first non-blank one of any of these kinds wins. An element with no such child yields an
     * empty string, which callers such as getGaugeElement treat as "no data".
     */
    private fun getCDATAFromNode(documentNode: Node): String {
        val documentNodes: NodeList = documentNode.childNodes

        for (attrIndex in 0 until documentNodes.length) {
            if (documentNodes.item(attrIndex) is CharacterData) {
                val cdataStr: String? = (documentNodes.item(attrIndex) as CharacterData).data
                if (cdataStr != null && cdataStr.trim().isNotEmpty()) {
                    return cdataStr
                }
            }
        }

        return ""
    }

    /**
     * Scans direct children only and returns the first whose node name matches exactly, compared
     * case-sensitively. A null name, a null list or no match gives null.
     */
    private fun getNodeFromNodeList(elementName: String?, docNodeList: NodeList?): Node? {
        var docNode: Node? = null
        if (elementName != null && docNodeList != null) {
            for (i in 0 until docNodeList.length) {
                val node: Node = docNodeList.item(i)
                val nodeName = node.nodeName
                if (elementName == nodeName) {
                    docNode = node
                    break
                }
            }
        }
        return docNode
    }

    /**
     * Public hook that fills text values from a JSON object keyed by element id. For example,
     * {"t1":"abc"} passes "abc" through ZMLUtil.getURLDecodedValue and stores the result as the
     * value of the PageText whose id is t1. Elements whose id is absent, and elements that are not
     * PageText, are left untouched. Null or empty input returns at once, and a JSON error is
     * printed and stops the remaining elements from being processed.
     */
    fun parseAndSetExternalData(externalDataElements: List<PageElement>, externalDataString: String?) {
        if (externalDataString == null || externalDataString.isEmpty()) {
            return
        }
        try {
            val externalData = JSONObject(externalDataString)
            for (externalDataElement in externalDataElements) {
                val elementId = externalDataElement.elementId
                if (externalData.has(elementId)) {
                    val elementValue = externalData.getString(elementId) ?: ""
                    val decodeValue = ZMLUtil.getURLDecodedValue(elementValue)
                    if (externalDataElement is PageText) {
                        externalDataElement.value = decodeValue
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Collects related components from two optional arrays into one list: form entries come first
     * with component type 5000, then report entries with 5001. A string that is not a JSON object
     * is logged and yields an empty list. Errors inside either array are caught by
     * getRelatedElementsForComponent, so the second array is still read.
     */
    private fun parseRelationShips(relationShipString: String): MutableList<RelatedComponent> {
        val components: MutableList<RelatedComponent> = ArrayList()
        try {
            val relationShipsJSON = JSONObject(relationShipString)
            if (relationShipsJSON.has("formRelatedElements")) {
                val formRelatedElements: JSONArray = relationShipsJSON.getJSONArray("formRelatedElements")
                getRelatedElementsForComponent(components, 5000, formRelatedElements)
            }
            if (relationShipsJSON.has("reportRelatedElements")) {
                val reportRelatedElements: JSONArray = relationShipsJSON.getJSONArray("reportRelatedElements")
                getRelatedElementsForComponent(components, 5001, reportRelatedElements)
            }
        } catch (e: JSONException) {
            Log.e("ZML Log", "parseRelationShips ", e)
        }
        return components
    }

    /**
     * Per entry, ownerZuid defaults to -1 and appLinkName and environment default to "", with
     * environment lowercased. The link name comes from formLinkName for type 5000 and from
     * viewLinkName for 5001. An entry is kept only when both names are non-empty, so
     * {"appLinkName":"a","viewLinkName":"v"} under 5001 gives a component with zuid -1 and no
     * related elements. A JSONException is logged and ends the loop, but components already added
     * stay in the list.
     */
    private fun getRelatedElementsForComponent(
        components: MutableList<RelatedComponent>,
        componentType: Int,
        relatedElements: JSONArray?
    ){
        if(relatedElements != null){
            try {
                val elemCount= relatedElements.length()
                var componentElem: JSONObject
                for(compIndex in 0 until elemCount){
                    componentElem = relatedElements.getJSONObject(compIndex)
                    val zuid = componentElem.optLong("ownerZuid", -1)
                    val appLinkName = componentElem.optString("appLinkName", "")
                    val env = componentElem.optString("environment", "")
                    val environment = env.lowercase()
                    var componentLinkName = ""
                    if (componentType == 5000 && componentElem.has("formLinkName")) {
                        componentLinkName = componentElem.getString("formLinkName")
                    } else if (componentType == 5001 && componentElem.has("viewLinkName")) {
                        componentLinkName = componentElem.getString("viewLinkName")
                    }

                    if (TextUtils.isEmpty(appLinkName).not() && TextUtils.isEmpty(componentLinkName).not()) {
                        val relatedComponent = RelatedComponent(
                            componentType,
                            appLinkName,
                            componentLinkName,
                            zuid
                        )
                        // The component is added to the list before its elemIds are read, so a
                        // failure while reading them leaves the component in the list with only
                        // the related elements added so far.
                        relatedComponent.setEnvironment(environment)
                        components.add(relatedComponent)

                        if (componentElem.has("elemIds")) {
                            val elementIds = componentElem.getJSONArray("elemIds")
                            for (i in 0 until elementIds.length()) {
                                val elementObj = elementIds.getJSONObject(i)
                                val elementId = elementObj.optString("id", "")
                                val elementType = elementObj.optString("type", "")
                                // Each elemIds item must be a JSON object; missing id or type keys
                                // become empty strings rather than skipping the item.
                                relatedComponent.addRelatedElement(RelatedElement(elementId, elementType))
                            }
                        }
                    }
                }
            } catch (e: JSONException) {
                Log.e("ZML Log", "getRelatedElementsForComponent : ", e)
            }
        }
    }

    /**
     * Rebuilds selected elements of an existing page. dataString maps a related element id to a
     * ZML fragment, and each fragment's document element replaces the matching page element
     * through findAndUpdateRelatedElement. Ids missing from the data are skipped, and blank data
     * or an empty list does nothing. Any exception, JSON or parsing, becomes ZMLException(501,
     * message), and elements replaced before the failure stay replaced.
     */
    @Throws(ZMLException::class)
    fun parseUpdatedZMLForElements(zmlPage: ZMLPage, dataString: String?, relatedElements: MutableList<RelatedElement>?) {
        if (dataString == null || dataString.isBlank() || relatedElements == null || relatedElements.isEmpty()) {
            return
        }
        try {
            val data = JSONObject(dataString)
            for (relatedElement in relatedElements) {
                if (data.has(relatedElement.id)) {
                    val zml: String = data.getString(relatedElement.id)
                    val document: Document? = ZMLUtil.stringToDocument(zml)
                    ZMLUtil.removeEmptyTextnode(document)
                    if (document != null) {
                        val pageElement: Element = document.documentElement
                        findAndUpdateRelatedElement(zmlPage, relatedElement, pageElement)
                    }
                }
            }
        } catch (e: Exception) {
            throw ZMLException(501, e.message)
        }
    }

    /**
     * Matching rule used by the update search. A panel matches on either its elementId or its
     * dspZMLId, while every other element matches only on elementId. Null arguments or a blank
     * related id never match, and comparison is exact.
     */
    internal fun isRelatedElement(relatedElement: RelatedElement?, pageElement: PageElement?): Boolean {
        var isRelatedElement = false
        if (pageElement != null && relatedElement != null && !TextUtils.isEmpty(relatedElement.id)) {
            if (pageElement is PagePanel) {
                isRelatedElement =
                    relatedElement.id == (pageElement).elementId || relatedElement.id == (pageElement).dspZMLId
            } else {
                isRelatedElement = relatedElement.id == pageElement.elementId
            }
        }
        return isRelatedElement
    }

    /**
     * Searches the rows in page order and replaces only the first match. The replacement is built
     * with the old element's parent as its parent element, so ensureAlignmentProperties resolves
     * inherited alignment against the same container. It is also given the page, so external-data
     * elements in the fragment register again. When the match has no parent, as for a top-level
     * row, the safe call skips the update entirely.
     */
    private fun findAndUpdateRelatedElement(page: ZMLPage, relatedElement: RelatedElement, pageElement: Node) {
        if (TextUtils.isEmpty(relatedElement.id)) {
            return
        }
        for (pageRow in page.pageRows) {
            val elementObj: PageElement? = findRelatedElement(pageRow, relatedElement)
            if (elementObj != null) {
                val parentElement = elementObj.parentElement
                // updateChildElement receives the new element first and the old one second;
                // getElementInPage returns null for a tag it does not know, and that null is what
                // gets passed.
                parentElement?.updateChildElement(
                    getElementInPage(page, elementObj.parentElement, pageElement), elementObj
                )
                break
            }
        }
    }

    /**
     * Depth-first, pre-order search: the element itself is tested first, then each child subtree
     * in iterator order, and the first hit is returned. Non-container elements only test
     * themselves.
     */
    internal fun findRelatedElement(element: PageElement, relatedElement: RelatedElement): PageElement? {
        if (isRelatedElement(relatedElement, element)) {
            return element
        }
        if (element is PageElementContainer) {
            val childItr = (element).getChildIterator()
            if (childItr != null) {
                while (childItr.hasNext()) {
                    val childElement: PageElement? = findRelatedElement(childItr.next(), relatedElement)
                    if (childElement != null) {
                        return childElement
                    }
                }
            }
        }
        return null
    }

    /**
     * Actual layout keeps the authored nesting. Each direct "row" child becomes a PageRow built by
     * getRowElement with no parent element, and other direct children of the layout node are
     * ignored. The layout node is dereferenced with !!, so callers must pass a non-null node.
     */
    private fun getRowsForActualLayout(page: ZMLPage, layoutNode: Node?): MutableList<PageRow> {
        val pageRows: MutableList<PageRow> = ArrayList()
        val docNodeList: NodeList? = layoutNode?.childNodes
        for (i in 0 until docNodeList!!.length) {
            val elementNode: Node = docNodeList.item(i)
            if ("row" == elementNode.nodeName) {
                val element: PageElement = getRowElement(page, null, elementNode)
                if (element is PageRow) {
                    pageRows.add(element)
                }
            }
        }
        return pageRows
    }

    /**
     * Stacked layout discards the authored row and column structure. getElementsForStackedLayout
     * gathers the leaf elements in document order, and each one gets its own row of type 1 with a
     * single column of type 2. A row whose two columns hold A and B therefore yields two page
     * rows, [A] and [B].
     */
    private fun getRowsForStackedLayout(page: ZMLPage, layoutNode: Node): MutableList<PageRow> {
        val pageRows: MutableList<PageRow> = ArrayList()
        val childElements: MutableList<PageElement> = ArrayList()
        val docNodeList: NodeList? = layoutNode.childNodes
        for (i in 0 until docNodeList!!.length) {
            val elementNode: Node = docNodeList.item(i)
            if ("row" == elementNode.nodeName) {
                getElementsForStackedLayout(page, elementNode, childElements)
            }
        }
        for (childEle in childElements) {
            val pageRow = PageRow(1)
            val col = PageColumn(2)
            pageRow.addChildElement(col)
            col.addChildElement(childEle)
            pageRows.add(pageRow)
        }
        return pageRows
    }

    /**
     * Recursive walk alternating row, then column, then row. A row descends only into "column"
     * children. A column descends into nested rows until it meets its first child that is not a
     * row; that child is built with no parent element and collected, and the loop then stops.
     * Later children of that column are not visited. If that first child has a tag
     * getElementInPage does not know, nothing is collected, but the loop still stops.
     */
    private fun getElementsForStackedLayout(page: ZMLPage?, parentNode: Node, childElements: MutableList<PageElement>) {
        val nodeName = parentNode.nodeName
        if ("row" == nodeName) {
            val docNodeList: NodeList? = parentNode.childNodes
            for (i in 0 until docNodeList!!.length) {
                val elementNode: Node = docNodeList.item(i)
                if ("column" == elementNode.nodeName) {
                    getElementsForStackedLayout(page, elementNode, childElements)
                }
            }
        } else if ("column" == nodeName) {
            val docNodeList: NodeList? = parentNode.childNodes
            for (i in 0 until docNodeList!!.length) {
                val elementNode: Node = docNodeList.item(i)
                if ("row" == elementNode.nodeName) {
                    getElementsForStackedLayout(page, elementNode, childElements)
                } else {
                    val childElement: PageElement? = getElementInPage(page, null, elementNode)
                    if(childElement != null) {
                        childElements.add(childElement)
                    }
                    break
                }
            }
        }
    }

    /**
     * Dispatches on tag name to the matching builder. form and report both go to getEmbedElement,
     * which records the tag name as the embed type. dsp and embed both go to the snippet builder,
     * and pr and pc reuse the row and column builders, which give them types 4 and 5. Unknown
     * names, including DOM text nodes named "#text", return null. Only the row, column and text
     * builders receive parentElement, which they use for alignment inheritance.
     */
    private fun getElementInPage(page: ZMLPage?, parentElement: PageElement?, documentNode: Node): PageElement? {
        val elementName: String = documentNode.nodeName ?: return null
        val element: PageElement?
        when (elementName) {
            "search" -> element = getSearchElement(page, documentNode)
            "image" -> element = getImageElement(page, documentNode)
            "widgets" -> element = getWidgetElement(documentNode)
            "panel" -> element = getPanelElement(page, documentNode)
            "chart" -> element = getChartElement(page, documentNode)
            "gauge" -> element = getGaugeElement(documentNode)
            "viewer" -> element = getViewerElement(page, documentNode)
            "form" -> element = getEmbedElement(documentNode)
            "report" -> element = getEmbedElement(documentNode)
            "row" -> element = getRowElement(page, parentElement, documentNode)
            "column" -> element = getColumnElement(page, parentElement, documentNode)
            "dsp" -> element = getSnippetElement(page, documentNode)
            "embed" -> element = getSnippetElement(page, documentNode)
            "text" -> element = getTextElement(page, parentElement, documentNode)
            "button" -> element = getButtonElement(page, documentNode)
            "pc" -> element = getColumnElement(page, parentElement, documentNode)
            "pr" -> element = getRowElement(page, parentElement, documentNode)
            else -> element = null
        }

        return element
    }

    /**
     * Defines which child tag names a parent keeps. A row keeps only columns, a panel only pr, and
     * a pr only pc. A column keeps content tags, including nested rows and panels. A pc keeps
     * button, pr, text and image. Every other parent name keeps nothing, names are case-sensitive,
     * and rejected children are skipped silently by the callers.
     */
    private fun isSupportedChildElement(parentElementType: String, childElementType: String): Boolean {
        val isSupported: Boolean
        when (parentElementType) {
            "panel" -> {
                isSupported = childElementType == "pr"
            }
            "row" -> isSupported = childElementType == "column"
            "pr" -> {
                isSupported = childElementType == "pc"
            }
            "column" -> {
                isSupported = listOf(
                    "report",
                    "search",
                    "viewer",
                    "dsp",
                    "row",
                    "form",
                    "chart",
                    "embed",
                    "gauge",
                    "panel",
                    "widgets"
                ).contains(childElementType)
            }
            "pc" -> {
                isSupported = listOf(
                    "button",
                    "pr",
                    "text",
                    "image"
                ).contains(childElementType)
            }
            "text" -> {
                isSupported = listOf(
                    "prefix",
                    "suffix"
                ).contains(childElementType)
            }
            else -> isSupported = false
        }
        return isSupported
    }

    /**
     * The tag name decides the row type: "row" gives type 1 and "pr" gives type 4. Properties are
     * parsed before ensureAlignmentProperties because that method reads the vAlignment and
     * hAlignment just parsed. Children are then built with this row as their parent, so they can
     * inherit the row's resolved alignment.
     */
    private fun getRowElement(page: ZMLPage?, parentElement: PageElement?, documentNode: Node): PageElement {
        val isPlainRow: Boolean = "row" == documentNode.nodeName
        val pageRow: PageRow = if (isPlainRow) {
            PageRow(1)
        } else {
            PageRow(4)
        }
        parseAndSetPropertiesToElement(page, pageRow, documentNode)
        ensureAlignmentProperties(pageRow, parentElement)
        val documentNodes: NodeList? = documentNode.childNodes
        for (i in 0 until documentNodes!!.length) {
            val docNode: Node = documentNodes.item(i)

            if (isSupportedChildElement(documentNode.nodeName, docNode.nodeName)) {
                pageRow.addChildElement(getElementInPage(page, pageRow, docNode))
            }
        }
        // Post-processing depends on the row kind: pr rows may share out a fill width, while plain
        // rows in an actual layout with more than one child get title adjustment.
        if (isPlainRow.not()) {
            // "fill" rows share the width equally among children without an explicit width
            if (pageRow.childCount > 0 && isFillSize(pageRow.width)) {
                val childItr: Iterator<PageElement?>? = pageRow.getChildIterator()
                if (childItr != null) {
                    while (childItr.hasNext()) {
                        val element: PageElement? = childItr.next()
                        if (element!!.width.isNullOrBlank()) {
                            // Worked example: a pr row with width "fill" and three children gives
                            // 100 / 3 = 33 in integer division, so each child with a blank width
                            // gets "33%". Children with their own width keep it but still count in
                            // childCount, so one fixed-width child plus two blank ones also gives
                            // each blank one 33%.
                            val itemWidth: Int = 100 / pageRow.childCount
                            element.width = "$itemWidth%"
                        }
                    }
                }
            }
        } else if (page?.layoutType == "actual" && pageRow.childCount > 1) {
            // Runs only for plain rows when the page is already marked actual. A null page or a
            // stacked layout adds nothing.
            addAdjustingTitleToRowIfNeeded(pageRow)
        }
        return pageRow
    }

    /**
     * Gives untitled elements a blank title that carries the text style of a neighbouring title.
     * Columns are scanned left to right, and each column's children top to bottom. A titled child
     * first hands an empty copy of its title to every queued untitled element, then becomes the
     * current title. An untitled child after that gets an empty copy of the current title, which
     * carries over into later columns. Untitled children seen before any title wait in the queue.
     */
    private fun addAdjustingTitleToRowIfNeeded(pageRow: PageRow) {
        val titleLessElementStack: MutableList<PageElement?> = ArrayList()
        var adjustingTitle: Title? = null
        for (i in 0 until pageRow.childCount) {
            val childElement: PageElement = pageRow.getChildElement(i) ?: continue
            if (childElement is PageElementContainer) {
                val columnElementContainer = childElement as PageElementContainer
                for (j in 0 until columnElementContainer.childCount) {
                    val columnChild: PageElement? = columnElementContainer.getChildElement(j)
                    val columnChildTitle: Title? = columnChild?.title
                    if (columnChildTitle != null) {
                        // Example: column A holds untitled P and column B holds titled Q. P is
                        // queued, and when Q is reached P receives an empty title styled like Q. A
                        // later untitled R in column C then also gets Q's style.
                        while(titleLessElementStack.isNotEmpty()){
                            val titleLessElement = titleLessElementStack.removeAt(0)
                            titleLessElement?.titleInternal = getEmptyTitle(columnChildTitle)
                        }
                        adjustingTitle = columnChildTitle
                    } else if(adjustingTitle != null){
                        if(columnChild != null) {
                            columnChild.titleInternal = getEmptyTitle(adjustingTitle)
                        }
                    } else {
                        titleLessElementStack.add(columnChild)
                    }
                    // Scanning of a column stops after a nested PageRow child, once that row
                    // itself has been handled, so children below it in the same column are neither
                    // titled nor queued.
                    if(columnChild is PageRow){
                        break
                    }
                }
                continue
            }
        }
        // Anything still queued here saw no title anywhere in the row, so it keeps its null title.
        titleLessElementStack.clear()
    }

    /**
     * Copies size, bold, italic, uppercase, font family and underline from the source title. The
     * text is empty, and the colour is not copied, so it stays at whatever Title sets by default.
     */
    private fun getEmptyTitle(sourceTitle: Title): Title {
        val emptyTitle = Title("")
        emptyTitle.textStyle.textSize = sourceTitle.textStyle.textSize
        emptyTitle.textStyle.isBold = sourceTitle.textStyle.isBold
        emptyTitle.textStyle.isItalic = sourceTitle.textStyle.isItalic
        emptyTitle.textStyle.isUppercase = sourceTitle.textStyle.isUppercase
        emptyTitle.textStyle.fontFamily = sourceTitle.textStyle.fontFamily
        emptyTitle.textStyle.isUnderlineEnabled = sourceTitle.textStyle.isUnderlineEnabled
        return emptyTitle
    }

    /**
     * The tag name decides the column type: "column" gives type 2 and "pc" gives type 5. Common
     * properties and alignment are resolved first, then the border, background-image and overlay
     * attributes below. Children are built last, with this column as their parent.
     */
    private fun getColumnElement(page: ZMLPage?, parentElement: PageElement?, documentNode: Node): PageElement {
        val pageColumn: PageColumn = if ("column" == documentNode.nodeName) {
            PageColumn(2)
        } else {
            PageColumn(5)
        }
        val attrs = documentNode.attributes
        parseAndSetPropertiesToElement(page, pageColumn, documentNode)
        ensureAlignmentProperties(pageColumn, parentElement)
        for (index in 0 until attrs.length) {
            val attrValue = attrs.item(index).nodeValue
            val attrName = attrs.item(index).nodeName
            when (attrName) {
                "border" -> pageColumn.borderColor = ZMLUtil.getColor(attrValue, pageColumn.borderColor)
                "bgImage" -> pageColumn.backgroundImage = getBackgroundImage(attrs, attrValue)
                "borderWidth" -> pageColumn.borderWidth = ZMLUtil.stringToFloat(attrValue, pageColumn.borderWidth)
                "borderTop" -> pageColumn.topBorderColor = ZMLUtil.getColor(attrValue, pageColumn.topBorderColor)
                "borderRight" -> pageColumn.rightBorderColor = ZMLUtil.getColor(attrValue, pageColumn.rightBorderColor)
                "borderBottom" -> pageColumn.bottomBorderColor = ZMLUtil.getColor(attrValue, pageColumn.bottomBorderColor)
                "borderLeft" -> pageColumn.leftBorderColor = ZMLUtil.getColor(attrValue, pageColumn.leftBorderColor)
                "overlayColor" -> pageColumn.overlayColor = ZMLUtil.getColor(attrValue, pageColumn.overlayColor)
            }
        }

        val documentNodes: NodeList? = documentNode.childNodes
        for (i in 0 until documentNodes!!.length) {
            val docNode: Node = documentNodes.item(i)
            if (isSupportedChildElement(documentNode.nodeName, docNode.nodeName)) {
                pageColumn.addChildElement(getElementInPage(page, pageColumn, docNode))
            }
        }
        return pageColumn
    }

    /**
     * Fills vAlignInternal and hAlignInternal, the resolved values, from the authored vAlignment
     * and hAlignment. Inheritance applies only when a parent is given, and only to types 4 and 5
     * and to PageText. The final fallback applies whether or not there is a parent. The raw values
     * are copied first so that an element without a parent still has them.
     */
    private fun ensureAlignmentProperties(element: PageElement, parentElement: PageElement?) {
        element.vAlignInternal = element.vAlignment
        element.hAlignInternal = element.hAlignment
        if(parentElement != null){
            // page columns (5) and page rows (4) inherit auto alignment from the parent
            if(element.elementType == 5 || element.elementType == 4){
                // Example: a pc whose vAlign was not given keeps 100, the value
                // getVerticalAlignment returns for any other input, and takes its parent's
                // resolved value. Under a pr resolved to 103 ("bottom"), the pc also becomes 103.
                if(element.vAlignment == 100){
                    element.vAlignInternal = parentElement.vAlignInternal
                }
                if(element.hAlignment == 110){
                    element.hAlignInternal = parentElement.hAlignInternal
                }
            } else if(element is PageText){
                // A text left at 800 takes its alignment from the parent's resolved horizontal
                // value: 111 ("left") gives 801, 112 ("center") gives 802, and 113 ("right") gives
                // 803. Anything else keeps 800 until the fallback below.
                if(element.textAlignment == 800){
                    var textAlign = when(parentElement.hAlignInternal){
                        111 -> 801
                        112 -> 802
                        113 -> 803
                        else -> 800
                    }
                    element.textAlignment = textAlign
                }
            }
        }
        // This fallback covers rows and columns of every type, including plain ones that never
        // inherit. Example: a plain column with no hAlign goes from 110 to 112, the same value
        // "center" produces. A text still at 800 becomes 801, the value "left" maps to.
        if(element is PageRow || element is PageColumn){
            // auto alignment falls back to middle / center
            if(element.vAlignInternal == 100){
                element.vAlignInternal = 102
            }
            if(element.hAlignInternal == 110){
                element.hAlignInternal = 112
            }
        }else if(element is PageText){
            if(element.textAlignment == 800){
                element.textAlignment = 801
            }
        }
    }

    /**
     * Panels skip parseAndSetPropertiesToElement and ensureAlignmentProperties, so only title
     * attributes, bgColor and dspZmlId are read. dspZmlId is what isRelatedElement compares
     * besides the element id. Only pr children are kept, and each is built with the panel as
     * parent.
     */
    internal fun getPanelElement(page: ZMLPage?, panelNode: Node): PageElement? {
        val pagePanel = PagePanel()
        val attrs = panelNode.attributes
        pagePanel.title = getElementTitle(attrs)
        for (index in 0 until attrs.length) {
            val attrName = attrs.item(index).nodeName
            val attrValue = attrs.item(index).nodeValue
            if (attrName == "bgColor") {
                pagePanel.bgColor = ZMLUtil.getColor(attrValue)
            } else if (attrName == "dspZmlId") {
                pagePanel.dspZMLId = attrValue
            }
        }
        val documentNodes: NodeList? = panelNode.childNodes
        for (i in 0 until documentNodes!!.length) {
            val docNode: Node = documentNodes.item(i)

            if (isSupportedChildElement(panelNode.nodeName, docNode.nodeName)) {
                pagePanel.addChildElement(getElementInPage(page, pagePanel, docNode))
            }
        }
        return pagePanel
    }

    /**
     * Common properties and alignment are applied before the text-specific attributes. As a
     * result, an explicit textAlign attribute read in the loop below overrides any alignment
     * inherited from the parent. The same "value" attribute also lands in fieldValues through
     * parseAndSetPropertiesToElement.
     */
    private fun getTextElement(page: ZMLPage?, parentElement: PageElement?, documentNode: Node): PageElement {
        val pageText = PageText()
        val attrs = documentNode.attributes
        parseAndSetPropertiesToElement(page, pageText, documentNode)
        ensureAlignmentProperties(pageText, parentElement)
        setTextProperties(attrs, pageText.textStyle)
        for (index in 0 until attrs.length) {
            val attrValue = attrs.item(index).nodeValue
            val attrName = attrs.item(index).nodeName

            when (attrName) {
                "value" -> pageText.value = attrValue
                "textAlign" -> pageText.textAlignment = getTextAlignment(attrValue, pageText.textAlignment)
                "numOfLines" -> pageText.numOfLines = ZMLUtil.toInt(attrValue, -1)
                "renderAsHtml" -> pageText.renderAsHtml = ZMLUtil.toBoolean(attrValue)
            }
        }

        val documentNodes: NodeList? = documentNode.childNodes
        // Prefix and suffix children are read directly rather than through getElementInPage. Each
        // gets a new TextStyle constructed from the text's own style, then overridden by its own
        // attributes. A missing value attribute keeps the current prefix or suffix value.
        for (attrIndex in 0 until documentNodes!!.length) {
            val attrNode: Node = documentNodes.item(attrIndex)
            val attrName = attrNode.nodeName
            if ("prefix" == attrName) {
                val prefixElementAttrs = attrNode.attributes
                pageText.prefixValue = getValueFromNodeAttributes(prefixElementAttrs, "value", pageText.prefixValue)
                val prefixTextStyle = TextStyle(pageText.textStyle)
                setTextProperties(prefixElementAttrs, prefixTextStyle)
                pageText.prefixTextStyle = prefixTextStyle
            } else if ("suffix" == attrName) {
                val suffixElementAttrs = attrNode.attributes
                pageText.suffixValue = getValueFromNodeAttributes(suffixElementAttrs, "value", pageText.suffixValue)
                val suffixTextStyle = TextStyle(pageText.textStyle)
                setTextProperties(suffixElementAttrs, suffixTextStyle)
                pageText.suffixTextStyle = suffixTextStyle
            }
        }
        return pageText
    }

    /**
     * Text style attributes such as bold, size and color are read from the button node itself into
     * buttonTextStyle. Both "type" and "btnType" set the button type: "flat" gives 1000, "rounded"
     * gives 1001, and any other value keeps the current type.
     */
    private fun getButtonElement(page: ZMLPage?, documentNode: Node): PageElement {
        val pageButton = PageButton()
        val attrs = documentNode.attributes
        parseAndSetPropertiesToElement(page, pageButton, documentNode)
        setTextProperties(attrs, pageButton.buttonTextStyle)
        for (index in 0 until attrs.length) {
            val attrValue = attrs.item(index).nodeValue
            val attrName = attrs.item(index).nodeName

            when (attrName) {
                "text" -> {
                    pageButton.buttonText = attrValue
                }
                "type", "btnType" -> {
                    pageButton.buttonType = getButtonType(attrValue, pageButton.buttonType)
                }
            }
        }
        return pageButton
    }

    /**
     * The image value is URL-decoded before it is stored. "imageType" and "type" are synonyms, and
     * an unknown type keeps the current one. Icon size always falls back to
     * PageImage.DEFAULT_ICON_SIZE, not to the image's current size.
     */
    private fun getImageElement(page: ZMLPage?, documentNode: Node): PageElement {
        val pageImage = PageImage()
        val attrs = documentNode.attributes
        parseAndSetPropertiesToElement(page, pageImage, documentNode)
        for (index in 0 until attrs.length) {
            val attrValue = attrs.item(index).nodeValue
            val attrName = attrs.item(index).nodeName

            when (attrName) {
                "value" -> {
                    pageImage.value = ZMLUtil.getURLDecodedValue(attrValue)
                }
                "imageType", "type" -> {
                    pageImage.imageType = getImageType(attrValue, pageImage.imageType)
                }
                "size" -> {
                    pageImage.iconSize = getIconSize(attrValue, PageImage.DEFAULT_ICON_SIZE)
                }
                "color" -> {
                    pageImage.color = ZMLUtil.getColor(attrValue, pageImage.color)
                }
                "isSolid" -> {
                    pageImage.isSolidIcon = ZMLUtil.toBoolean(attrValue)
                }
            }
        }
        return pageImage
    }

    /**
     * Attributes are read before parseAndSetChartData because the stacked branch tests chartType
     * for the area and web variants. When the data parses, the stackGroup attribute is overwritten
     * by the stack count taken from the JSON.
     */
    private fun getChartElement(page: ZMLPage?, documentNode: Node): PageElement? {
        val chart = PageChart()
        parseAndSetPropertiesToElement(page, chart, documentNode)
        val attrs = documentNode.attributes
        chart.title = getElementTitle(attrs)
        for (index in 0 until attrs.length) {
            val attrValue = attrs.item(index).nodeValue
            val attrName = attrs.item(index).nodeName
            when (attrName) {
                "type" -> chart.chartType = getChartType(attrValue)
                "legendPos" -> chart.legendPosition = attrValue
                "xtitle" -> chart.xAxisTitle = attrValue
                "ytitle" -> chart.yAxisTitle = attrValue
                "bgColor" -> chart.bgColor = ZMLUtil.getColor(attrValue, Color.WHITE)
                "id" -> chart.elementId = attrValue
                "stackGroup" -> chart.stackedGroupCount = ZMLUtil.toInt(attrValue, 1)
            }
        }
        parseAndSetChartData(chart, documentNode)
        return chart
    }

    /**
     * Reads the chart JSON from the node's character data and fills the colours, series, and
     * either stacked datasets or a flat column list. Every assignment to the chart happens at the
     * end, so a JSONException anywhere leaves all these chart fields untouched and is swallowed.
     */
    private fun parseAndSetChartData(pageChart: PageChart, documentNode: Node) {
        try {
            val chartDataStr: String = getCDATAFromNode(documentNode)
            var plotData: JSONArray
            var seriesNameArr: JSONArray
            var themeColorsArr: JSONArray
            val dataColors: MutableList<Int> = ArrayList()
            val seriesList: MutableList<ChartSeries> = ArrayList()
            val isStackedChart: Boolean = pageChart.isStackedChart
            var dataSets: MutableList<ChartDataSet>? = null
            val jsonObj = JSONObject(chartDataStr)
            // A missing or non-positive stackGroup gives 1, so the per-stack division below never
            // divides by zero.
            val stackCount: Int = Math.max(1, jsonObj.optInt("stackGroup"))
            // Each themeColors entry that is null, "null" or empty is replaced by a random colour
            // from an unseeded Random, so these colours differ between parses.
            if (jsonObj.has("themeColors")) {
                themeColorsArr = jsonObj.getJSONArray("themeColors")
                val randomObj = Random()
                for (colorIndex in 0 until themeColorsArr.length()) {
                    val colorStr: String? = themeColorsArr.getString(colorIndex)
                    val color: Int
                    color = if (colorStr == null || colorStr == "null" || colorStr.isEmpty()) {
                        Color.rgb(
                            randomObj.nextInt(256), randomObj.nextInt(256), randomObj
                                .nextInt(256)
                        )
                    } else {
                        ZMLUtil.getColor(colorStr)
                    }
                    dataColors.add(color)
                }
            }
            // With no usable theme colours at all, 20 random colours are generated, so the index
            // modulo below always has a non-empty list.
            if (dataColors.size == 0) {
                val randomObj = Random()
                for (colorIndex in 0..19) {
                    dataColors.add(
                        Color.rgb(
                            randomObj.nextInt(256), randomObj.nextInt(256), randomObj
                                .nextInt(256)
                        )
                    )
                }
            }
            // A seriesName item is either an object, whose key "0" is the display name and key "1"
            // the compare value, or a plain string used as both. Other item kinds are skipped but
            // still use up their index.
            if (jsonObj.has("seriesName")) {
                seriesNameArr = jsonObj.getJSONArray("seriesName")
                for (index in 0 until seriesNameArr.length()) {
                    var seriesNameStr: String
                    var seriesCompareValue: String
                    if (seriesNameArr.get(index) is JSONObject) {
                        val seriesNameObj = seriesNameArr.getJSONObject(index)
                        seriesNameStr = seriesNameObj.optString("0", "")
                        seriesCompareValue = seriesNameObj.optString("1", "")
                    } else if (seriesNameArr.get(index) is String) {
                        seriesCompareValue = seriesNameArr.get(index) as String
                        seriesNameStr = seriesCompareValue
                    } else {
                        continue
                    }
                    // Colours cycle by the series' position in the array: with three colours, the
                    // series at index 4 gets colour index 4 % 3 = 1.
                    val seriesColor = dataColors[index % dataColors.size]
                    seriesList.add(ChartSeries(seriesNameStr, seriesCompareValue, seriesColor))
                }
            }

            var breakLoop: Boolean
            var latestSeriesIndexInStack = -1
            var columnData: MutableList<ChartColumnData>
            var compareData: JSONArray

            var dataColumnGroupCount = 0
            var columnDataList: MutableList<ChartColumnData>?=null
            // The stacked path needs a stacked chart, at least one series, and both plotdata and
            // compareData; otherwise plotdata alone leads to the flat path. When neither applies,
            // the chart gets null datasets, a null column list and a group count of 0.
            if (isStackedChart && seriesList.size > 0 && jsonObj.has("plotdata") && jsonObj.has(
                    "compareData"
                )
            ) {
                // stacked area (610) and stacked web (612) charts keep a zero placeholder for series missing in a bar
                val isAreaOrWebChart: Boolean = 610 == pageChart.chartType || 612 == pageChart.chartType
                dataSets = ArrayList()
                plotData = jsonObj.getJSONArray("plotdata")
                compareData = jsonObj.getJSONArray("compareData")
                val barsLength: Int = plotData.length()
                val auxCompareData: MutableList<Float> = ArrayList()
                val stackCompareData: MutableList<ChartSeries?> = ArrayList()
                for (stkIndex in 0 until stackCount) {
                    columnData = ArrayList()
                    val stackDataColors: MutableList<Int> =
                        ArrayList()
                    val stackSeriesList: MutableList<ChartSeries> =
                        ArrayList()
                    val firstSeriesIndex: Int = latestSeriesIndexInStack + 1
                    // Bars are split evenly between stacks by integer division. Example: 7 bars
                    // and 2 stacks give 7 / 2 = 3, so stack 0 takes bars 0 to 2 and stack 1 takes
                    // bars 3 to 5. Bar 6 falls in no stack.
                    val startBar: Int = stkIndex * (barsLength / stackCount)
                    val endBar: Int = startBar + (barsLength / stackCount)
                    var maxStackSize: Int = 1
                    var maxBarCount: Int = 1
                    for (barCount in startBar until Math.min(endBar, plotData.length())) {
                        val dataElements: JSONArray = plotData.getJSONArray(barCount)
                        var barLabel: String = dataElements.optString(0, "")
                        if ("null" == barLabel) {
                            barLabel = "-"
                        }
                        var seriesPerBar = 0

                        val compareBarData: JSONArray = compareData.getJSONArray(barCount)
                        // Series are scanned starting one past the highest series index matched in
                        // any earlier stack. Example: if stack 0 matched series 0 to 2, stack 1
                        // starts at series 3.
                        for (i in firstSeriesIndex until seriesList.size) {

                            val series: ChartSeries = seriesList[i]
                            breakLoop = false
                            // Index 0 of each compare row is skipped, and a match at index j takes
                            // the value at the same index j of the plot row. A series matches on
                            // an exact string or, failing that, numeric equality, so "5" matches
                            // "5.0".
                            for (j in 1 until compareBarData.length()) {
                                var compareValueAtIndex: String? = null
                                try {
                                    compareValueAtIndex = compareBarData.getString(j)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                if (compareValueAtIndex != null && compareValueAtIndex == series.seriesCompareValue ||
                                    compareValueAtIndex != null && isCompareDataAndSeriesDataEqualsAsFloat(
                                            compareValueAtIndex, series.seriesCompareValue
                                        )
                                ) {
                                    seriesPerBar++
                                    breakLoop = true
                                    auxCompareData.add(getFloatFromJsonArray(dataElements, j, 0f))

                                    // One colour is recorded per matched value, not per series, so
                                    // a series that appears in several bars adds its colour
                                    // several times. The series list itself is kept free of
                                    // duplicates.
                                    stackCompareData.add(series)
                                    stackDataColors.add(series.seriesColor)
                                    if (!stackSeriesList.contains(series)) {
                                        stackSeriesList.add(series)
                                    }
                                    latestSeriesIndexInStack = Math.max(latestSeriesIndexInStack, i)
                                    break
                                }
                            }
                            // Once every compare slot of this bar has been matched, the remaining
                            // series are not scanned. Only in that case are maxStackSize and
                            // maxBarCount raised, so a bar with unmatched slots leaves both at
                            // their starting value of 1.
                            if (seriesPerBar >= compareBarData.length() - 1) {
                                maxStackSize = Math.max(maxStackSize, seriesPerBar)
                                maxBarCount = Math.max(maxBarCount, auxCompareData.size)
                                break
                            }
                            // Stacked area (610) and stacked web (612) add a zero value with a
                            // null series for each unmatched series, keeping positions aligned.
                            // The other chart types simply omit the series.
                            if (isAreaOrWebChart && !breakLoop) {
                                auxCompareData.add(0f)
                                stackCompareData.add(null)
                            }
                        }

                        // The values and series gathered for this bar become one ChartColumnData,
                        // and both lists are cleared so the next bar starts empty. An empty bar
                        // yields empty arrays, because getSeriesArrayFromList is called with end
                        // -1.
                        val floatData: FloatArray = ZMLUtil.getFloatArrayFromList(auxCompareData)
                        val columnStackSeries: Array<ChartSeries?>? =
                            getSeriesArrayFromList(stackCompareData, 0, stackCompareData.size - 1)

                        val colData = ChartColumnData(barLabel, floatData, columnStackSeries)
                        columnData.add(colData)
                        auxCompareData.clear()
                        stackCompareData.clear()
                    }
                    val dataSet = ChartDataSet(columnData, stackDataColors, stackSeriesList, maxBarCount)
                    dataSet.setStackValuesSize(maxStackSize)
                    dataSets.add(dataSet)
                }

                columnDataList=null
                dataColumnGroupCount = stackCount
            } else if (jsonObj.has("plotdata")) {
                plotData = jsonObj.getJSONArray("plotdata")
                columnDataList = ArrayList()
                dataColumnGroupCount = 0
                for (plotIndex in 0 until plotData.length()) {
                    val dataElements: JSONArray = plotData.getJSONArray(plotIndex)
                    // Flat path example: ["Jan","3","x"] gives the label "Jan" and the values
                    // [3.0, 0.0], since "x" fails to parse and falls back to 0. The series array
                    // has length 2 and takes series 0 and 1 by position. Empty rows are skipped,
                    // and a label of "null" is shown as "-".
                    val columnElements: Int = dataElements.length() - 1
                    if (dataElements.length() > 0) {
                        val floatData = FloatArray(columnElements)
                        // dataColumnGroupCount ends as the largest number of values in any row, so
                        // rows of different lengths are measured by the widest one.
                        dataColumnGroupCount = Math.max(dataElements.length() - 1, dataColumnGroupCount)
                        var barLabel = ""
                        for (elementIndex in 0 until dataElements.length()) {
                            if (elementIndex == 0) {
                                barLabel = dataElements.optString(elementIndex, "")
                                if ("null" == barLabel) {
                                    barLabel = "-"
                                }
                            } else {
                                floatData[elementIndex - 1] = getFloatFromJsonArray(dataElements, elementIndex, 0f)
                            }
                        }
                        val columnStackSeries: Array<ChartSeries?>? =
                            getSeriesArrayFromList(seriesList, 0, dataElements.length() - 2)
                        columnDataList.add(ChartColumnData(barLabel, floatData, columnStackSeries))
                    }
                }
                dataSets = null
            }
            pageChart.stackedGroupCount = stackCount
            pageChart.dataSets = dataSets
            pageChart.dataColumnGroupCount = dataColumnGroupCount
            pageChart.dataColors = dataColors
            pageChart.columnDataList = columnDataList
            pageChart.seriesList = seriesList
        } catch (e: JSONException) {
        }
    }

    /**
     * Returns true only when both strings parse as floats with equal values; any
     * NumberFormatException gives false.
     */
    private fun isCompareDataAndSeriesDataEqualsAsFloat(compareDataFromChart: String, seriesDataFromChart: String): Boolean {
        try {
            val compareDataFloat = compareDataFromChart.toFloat()
            val seriesDataFloat = seriesDataFromChart.toFloat()
            if (compareDataFloat == seriesDataFloat) {
                return true
            }
        } catch (e: NumberFormatException) {
        }
        return false
    }

    /**
     * Returns an array of end - start + 1 entries, filling each index from start to end with the
     * list item or null when the index is outside the list. Example: a two-item list with start 0
     * and end 3 gives [s0, s1, null, null], and end -1 gives an empty array.
     */
    private fun getSeriesArrayFromList(list: List<ChartSeries?>?, start: Int, end: Int): Array<ChartSeries?>? {
        if (list == null)
            return null

        val result = arrayOfNulls<ChartSeries>(end - start + 1)
        var i=0

        for (j in start..end) {
            result[i] = if (j in list.indices) list[j] else null
            i++
        }

        return result
    }

    /**
     * Reads the entry as a string and parses it as a float; org.json getString returns a numeric
     * entry in its text form. An out-of-range index, a JSON error or an unparsable string all
     * return the default.
     */
    private fun getFloatFromJsonArray(array: JSONArray?, index: Int, defaultValue: Float): Float {
        val parsedValue: Float
        if (array != null && index < array.length()) {
            try {
                parsedValue = array.getString(index).toFloat()
            } catch (e: NumberFormatException) {
                return defaultValue
            } catch (e: JSONException) {
                return defaultValue
            }
            return parsedValue
        }
        return defaultValue
    }

    /**
     * A gauge with no non-blank character data is dropped: null is returned and the parent
     * receives no gauge. The title is read in gauge mode, and only the id attribute is taken from
     * the node; everything else comes from the JSON.
     */
    private fun getGaugeElement(documentNode: Node): PageElement? {
        val gaugeData: String = getCDATAFromNode(documentNode)
        if (gaugeData.isEmpty()) {
            return null
        }
        val pageGauge = PageGauge()
        val attrs = documentNode.attributes
        pageGauge.title = getElementTitle(attrs, true)
        if (attrs.getNamedItem("id") != null) {
            val attrValue: String = attrs.getNamedItem("id")!!.nodeValue
            pageGauge.elementId = attrValue
        }
        try {
            val gaugeDataObj = JSONObject(gaugeData)
            // Each optional key falls back to the gauge's current value, or to fixed colours and
            // sizes where given. A JSON error is logged, keeping the fields set before the
            // failure, and the gauge is still returned.
            pageGauge.gaugeType = gaugeDataObj.optInt("gaugeType", pageGauge.gaugeType)
            pageGauge.displayName = gaugeDataObj.optString("displayName", pageGauge.displayName)
            pageGauge.bgColor = ZMLUtil.getColor(gaugeDataObj.optString("bgColor"), pageGauge.bgColor)
            pageGauge.nonFilledColor = ZMLUtil.getColor(gaugeDataObj.optString("nonFilledColor"), pageGauge.nonFilledColor)
            pageGauge.filledColor = ZMLUtil.getColor(gaugeDataObj.optString("filledColor"), pageGauge.filledColor)
            pageGauge.needleColor = ZMLUtil.getColor(gaugeDataObj.optString("needleColor"), pageGauge.needleColor)
            pageGauge.progressValueString = gaugeDataObj.optString("value", pageGauge.progressValueString)
            pageGauge.progressValue = ZMLUtil.stringToDouble(pageGauge.progressValueString, pageGauge.progressValue)
            pageGauge.progressValueStyle.textColor = ZMLUtil.getColor(gaugeDataObj.optString("color"), Color.BLACK)
            pageGauge.progressValueStyle.textSize = getTextSize(gaugeDataObj.optString("size"), PageGauge.DEFAULT_VALUE_TEXT_SIZE)
            pageGauge.progressValueStyle.isBold = isGaugeValueBold(gaugeDataObj.optString("bold"))
            pageGauge.progressValueStyle.isItalic = isGaugeValueItalic(gaugeDataObj.optString("italic"))
            pageGauge.progressValueStyle.fontFamily = getFontFamily(gaugeDataObj.optString("fontFamily"))
            pageGauge.maximumValue = ZMLUtil.stringToDouble(gaugeDataObj.optString("maxVal"), pageGauge.maximumValue)
            pageGauge.minMaxValueStyle.textSize = getTextSize(gaugeDataObj.optString("minmaxFontSize"), PageGauge.DEFAULT_MARKER_VALUE_TEXT_SIZE)
            pageGauge.minMaxValueStyle.textColor = ZMLUtil.getColor(gaugeDataObj.optString("minmaxColor"), Color.LTGRAY)
            pageGauge.minMaxValueStyle.isBold = isGaugeValueBold(gaugeDataObj.optString("minmaxBold"))
            pageGauge.minMaxValueStyle.isItalic = isGaugeValueItalic(gaugeDataObj.optString("minmaxItalic"))
            pageGauge.targetValue = ZMLUtil.stringToDouble(gaugeDataObj.optString("targetVal"), pageGauge.targetValue)
            pageGauge.targetValueStyle.textSize = getTextSize(gaugeDataObj.optString("targetFontSize"), PageGauge.DEFAULT_MARKER_VALUE_TEXT_SIZE)
            pageGauge.targetValueStyle.textColor = ZMLUtil.getColor(gaugeDataObj.optString("targetColor"), Color.LTGRAY)
            pageGauge.targetValueStyle.isBold = isGaugeValueBold(gaugeDataObj.optString("targetBold"))
            pageGauge.targetValueStyle.isItalic = isGaugeValueItalic(gaugeDataObj.optString("targetItalic"))
            pageGauge.targetMarkerColor = ZMLUtil.getColor(gaugeDataObj.optString("targetMarkerColor"), Color.LTGRAY)
            // Only range objects that have a width are added, in array order; each has a colour
            // that defaults to black.
            if (gaugeDataObj.has("range")) {
                val rangesArray: JSONArray = gaugeDataObj.getJSONArray("range")
                for (i in 0 until rangesArray.length()) {
                    val range: JSONObject = rangesArray.getJSONObject(i)
                    if (range.has("width")) {
                        val width: Float = range.getDouble("width").toFloat()
                        val color: Int = ZMLUtil.getColor(range.optString("color"), Color.BLACK)
                        pageGauge.addRanges(GaugeRange(width, color))
                    }
                }
            }
        } catch (e: JSONException) {
            Log.e("ZML Log", "Error while parsing Gauge JSON data..", e)
        }

        return pageGauge
    }

    /**
     * True for "true" in any case or for "bold" in any case; null and anything else give false.
     */
    private fun isGaugeValueBold(amValueBold: String?): Boolean {
        return amValueBold != null && (amValueBold.toBoolean() ||
                "bold".equals(amValueBold, ignoreCase = true))
    }

    /**
     * True for "true" in any case or for "italic" in any case; null and anything else give false.
     */
    private fun isGaugeValueItalic(gaugeValueItalic: String?): Boolean {
        return gaugeValueItalic != null && (gaugeValueItalic.toBoolean() ||
                "italic".equals(gaugeValueItalic, ignoreCase = true))
    }

    /**
     * Embeds skip parseAndSetPropertiesToElement, so margins, actions and external data are not
     * read. type records the tag name, form or report. Attributes are scanned in the order the
     * NamedNodeMap lists them, and queryParams joins pieces with "&".
     */
    private fun getEmbedElement(documentNode: Node): PageElement? {
        val embedPageElement = PageEmbed()
        val attrs = documentNode.attributes
        embedPageElement.type = documentNode.nodeName
        embedPageElement.embedType = 0
        embedPageElement.title = getElementTitle(attrs)
        embedPageElement.embedType = 0
        val queryParamsString = StringBuilder()
        for (index in 0 until attrs.length) {
            val attrValue = attrs.item(index).nodeValue
            val attrName = attrs.item(index).nodeName
            when (attrName) {
                "appLinkName" -> embedPageElement.appLinkName = attrValue
                "linkName" -> embedPageElement.linkName = attrValue
                "searchString" -> queryParamsString.run{
                    if(isNotEmpty()){
                        append("&")
                    }
                    append(attrValue)
                }
                "heightType" -> embedPageElement.heightType = if ("custom" == attrValue) "custom" else "auto"
                "height", "heightValue" -> embedPageElement.customHeight = ZMLUtil.stringToInt(attrValue, embedPageElement.customHeight)
                "environment" -> embedPageElement.environment = attrValue.lowercase()
                "id" -> embedPageElement.elementId = attrValue
                "bgColor" -> embedPageElement.bgColor = ZMLUtil.getColor(attrValue, Color.WHITE)
                "zc_Print",
                "zc_OpenUrlIn",
                "zc_AddRec",
                "zc_DelRec",
                "zc_Export",
                "zc_Footer",
                "zc_Header",
                "zc_Search",
                "zc_NextUrl",
                "zc_DuplRec",
                "zc_EditRec",
                "zc_SuccMsg",
                "zc_SubmitVal" -> queryParamsString.run{
                    if(isNotEmpty()){
                        append("&")
                    }
                    // Each listed zc_ attribute is added as name=value, using the attribute name
                    // exactly as written.
                    append("${attrName}=${attrValue}")
                }
            }
        }
        embedPageElement.queryParams = queryParamsString.toString()
        return embedPageElement
    }

    /**
     * The snippet inherits the page's font icon URL when a page is given. With a url attribute,
     * the value is URL-decoded and the body is not read. Without one, the node's first non-blank
     * character data becomes the HTML content.
     */
    private fun getSnippetElement(page: ZMLPage?, documentNode: Node): PageElement? {
        val snippetElement = PageSnippet()
        if (page != null) {
            snippetElement.fontIconFileUrl = page.fontIconFileUrl
        }
        val attrs = documentNode.attributes
        snippetElement.title = getElementTitle(attrs)
        for (index in 0 until attrs.length) {
            val attrValue = attrs.item(index).nodeValue
            val attrName = attrs.item(index).nodeName
            when (attrName) {
                "id" -> snippetElement.elementId = attrValue
                "bgColor" -> snippetElement.bgColor = ZMLUtil.getColor(attrValue)
                "height" -> snippetElement.height = attrValue
                "width" -> snippetElement.width = attrValue
                "url" -> {
                    snippetElement.url = ZMLUtil.getURLDecodedValue(attrValue)
                    snippetElement.type = 101
                }
            }
        }
        // 101: url snippet, 100: html snippet
        if (snippetElement.type != 101) {
            snippetElement.htmlContent = getCDATAFromNode(documentNode)
            snippetElement.type = 100
        }
        return snippetElement
    }

    /**
     * Widgets read only their title attributes plus id, height and url. The url is stored as
     * written, without decoding.
     */
    private fun getWidgetElement(documentNode: Node): PageWidget {
        val pageWidget = PageWidget()
        val attrs = documentNode.attributes
        pageWidget.title = getElementTitle(attrs)
        for (index in 0 until attrs.length) {
            val attrName = attrs.item(index).nodeName
            val attrValue = attrs.item(index).nodeValue

            when (attrName) {
                "id" -> pageWidget.elementId = attrValue
                "height" -> pageWidget.height = attrValue
                "url" -> pageWidget.widgetUrl = attrValue
            }
        }
        return pageWidget
    }

    /**
     * Common properties are parsed before the search-specific loop. If the node carries an action
     * attribute, that replaces pageSearch.action with a new PageAction, so the parameters below
     * are written into the new action's map. Shape changes only for "rounded"; any other value
     * keeps the current shape.
     */
    private fun getSearchElement(page: ZMLPage?, documentNode: Node): PageSearch {
        val pageSearch = PageSearch()
        val attrs = documentNode.attributes
        pageSearch.title = getElementTitle(attrs)
        parseAndSetPropertiesToElement(page, pageSearch, documentNode)
        for (index in 0 until attrs.length) {
            val attrName = attrs.item(index).nodeName
            val attrValue = attrs.item(index).nodeValue
            when (attrName) {
                "placeholder" -> pageSearch.placeholderValue = attrValue
                "defaultValue" -> pageSearch.defaultValue = attrValue
                "bgColor" -> pageSearch.backgroundColor = ZMLUtil.getColor(attrValue, pageSearch.backgroundColor)
                "bgImage" -> pageSearch.backgroundImage = getBackgroundImage(attrs, attrValue)
                "overlayColor" -> pageSearch.overlayColor = ZMLUtil.getColor(attrValue, pageSearch.overlayColor)
                "environment",
                "appLinkName",
                "target",
                "linkName",
                "parameters",
                "resultComponent",
                "searchString" -> {
                    val actionParameters = pageSearch.action!!.paramsMap
                    // Only environment is lowercased; the other listed attributes go into the
                    // action's parameter map under their own names.
                    if ("environment" == attrName) {
                        actionParameters[attrName] = attrValue.lowercase()
                    } else {
                        actionParameters[attrName] = attrValue
                    }
                }
                "style" -> pageSearch.styleType = ZMLUtil.toInt(attrValue, pageSearch.styleType)
                "id" -> pageSearch.elementId = attrValue
                "shape" -> if ("rounded" == attrValue) {
                    pageSearch.shape = 100
                }
            }
        }
        // searchbar and searchbutton children style the bar and the button, each with a bgColor
        // plus text attributes; other children are ignored.
        val allDocumentNodes: NodeList? = documentNode.childNodes
        for (i in 0 until allDocumentNodes!!.length) {
            val docNode: Node = allDocumentNodes.item(i)
            val nodeName = docNode.nodeName
            if ("searchbar" == nodeName) {
                val searchBarAttrs = docNode.attributes
                setButtonProperties(searchBarAttrs, pageSearch.searchBarStyle)
            } else if ("searchbutton" == nodeName) {
                val searchButtonAttrs = docNode.attributes
                setButtonProperties(searchButtonAttrs, pageSearch.searchButtonStyle)
            }
        }
        return pageSearch
    }

    /**
     * Only "AR" gives viewer type 1; any other type gives 0. The common properties are parsed
     * before the viewer attributes.
     */
    private fun getViewerElement(page: ZMLPage?, documentNode: Node): Viewer {
        val viewer = Viewer()
        val attrs = documentNode.attributes
        viewer.title = getElementTitle(attrs)
        parseAndSetPropertiesToElement(page, viewer, documentNode)
        for (index in 0 until attrs.length) {
            val attrName = attrs.item(index).nodeName
            val attrValue = attrs.item(index).nodeValue
            when (attrName) {
                "type" -> viewer.viewerType = if (attrValue == "AR") 1 else 0
                "heightValue" -> viewer.customHeight = ZMLUtil.stringToInt(attrValue, viewer.customHeight)
                "markerInput" -> viewer.markerInputs = attrValue.replace("\\s".toRegex(),"").split(",")
                "directInput" -> {
                    // directInput must hold model_id, model_name and model_file_key, while the
                    // thumbnail key and file URL are optional. A missing required key is printed
                    // and leaves directInput unset. The camera position is filled only when
                    // render_details.camera_position is present.
                    try {
                        val directInputObject = JSONObject(attrValue)
                        val modelID: String = directInputObject.getString("model_id")
                        val modelName: String = directInputObject.getString("model_name")
                        val thumbnailFileKey: String = directInputObject.optString("thumbnail_file_key")
                        val fileKey: String = directInputObject.getString("model_file_key")
                        val fileUrl = directInputObject.optString("model_file_url")
                        val directInput = ARDirectInput(
                            modelID,
                            modelName, thumbnailFileKey, fileKey, fileUrl
                        )
                        val renderData = directInputObject.optJSONObject("render_details")
                        if (renderData != null) {
                            val camera = renderData.optJSONObject("camera_position")
                            if (camera != null) {
                                val float3 = Float3()
                                parse3dPosition(camera, float3)
                                directInput.cameraPosition = float3
                            }
                        }
                        viewer.directInput = directInput
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }
        }
        return viewer
    }

    /**
     * org.json's optDouble returns NaN for a missing or non-numeric key, so an absent axis becomes
     * Float.NaN.
     */
    private fun parse3dPosition(input: JSONObject, directInputCameraPosition: Float3) {
        directInputCameraPosition.x = input.optDouble("x").toFloat()
        directInputCameraPosition.y = input.optDouble("y").toFloat()
        directInputCameraPosition.z = input.optDouble("z").toFloat()
    }

    /**
     * Returns null unless a title attribute exists. For ordinary elements, both "italic" and
     * "italicTitle" count, and so do both "bold" and "boldTitle". In gauge mode only the *Title
     * variants count, since the gauge's plain bold and italic describe its value. Italic accepts
     * true or "italic", and bold accepts true or "600".
     */
    private fun getElementTitle(map: NamedNodeMap, isGauge: Boolean = false): Title? {
        if (map.getNamedItem("title") == null) {
            return null
        }
        val titleAttrValue: String = map.getNamedItem("title").nodeValue
        val title = Title(titleAttrValue)
        for (index in 0 until map.length) {
            val attrValue = map.item(index).nodeValue
            val attrName = map.item(index).nodeName
            when (attrName) {
                "italic", "italicTitle" -> if (!isGauge || attrName == "italicTitle") {
                    if (ZMLUtil.toBoolean(attrValue) || "italic".equals(attrValue, ignoreCase = true)) {
                        title.textStyle.isItalic = true
                    }
                }
                "bold", "boldTitle" -> if (!(isGauge && attrName != "boldTitle")) {
                    if (ZMLUtil.toBoolean(attrValue) || "600" == attrValue) {
                        title.textStyle.isBold = true
                    }
                }
                "titleSize" -> title.textStyle.textSize = getTextSize(attrValue, Title.DEFAULT_TITLE_TEXT_SIZE)
                "titleColor" -> title.textStyle.textColor = ZMLUtil.getColor(attrValue, Color.BLACK)
                "titleFontFamily" -> title.textStyle.fontFamily = getFontFamily(attrValue)
            }
        }
        return title
    }

    /**
     * Applies the attributes shared by most builders. The id is read before the loop so that an
     * action created in the loop can copy it. isExternalData is only honoured when an id exists;
     * the element is then flagged, takes its external type from "type", and is registered on the
     * page when one is given.
     */
    private fun parseAndSetPropertiesToElement(page: ZMLPage?, element: PageElement, elementDataObj: Node): PageElement {
        val attrs = elementDataObj.attributes
        val idAttr: Node? = attrs.getNamedItem("id")
        if (idAttr != null) {
            val attrValue: String = idAttr.nodeValue
            element.elementId = attrValue
            val isExternalData: Boolean = getBooleanFromNodeAttributes(attrs, "isExternalData")
            if (isExternalData) {
                element.setExternalData(true)
                val typeExternalAttr: Node? = attrs.getNamedItem("type")
                element.setExternalDataType(typeExternalAttr?.nodeValue)
                page?.addExternalDataElement(element)
            }
        }
        // The margin and padding shorthands are applied before the loop, so the per-side
        // attributes are always assigned after them, whatever the attribute order.
        element.setMargin(getDIPFromNodeAttributes(attrs, "margin", 0f))
        element.setPadding(getDIPFromNodeAttributes(attrs, "padding", 0f))
        for (index in 0 until attrs.length) {
            val attrValue = attrs.item(index).nodeValue
            val attrName = attrs.item(index).nodeName

            when (attrName) {
                "bgColor" -> element.bgColor = ZMLUtil.getColor(attrValue, element.bgColor)
                "marginLeft" -> element.marginLeft = ZMLUtil.stringToFloat(attrValue, element.marginLeft)
                "marginTop" -> element.marginTop = ZMLUtil.stringToFloat(attrValue, element.marginTop)
                "marginRight" -> element.marginRight = ZMLUtil.stringToFloat(attrValue, element.marginRight)
                "marginBottom" -> element.marginBottom = ZMLUtil.stringToFloat(attrValue, element.marginBottom)
                "paddingLeft" -> element.paddingLeft = ZMLUtil.stringToFloat(attrValue, element.paddingLeft)
                "paddingTop" -> element.paddingTop = ZMLUtil.stringToFloat(attrValue, element.paddingTop)
                "paddingRight" -> element.paddingRight = ZMLUtil.stringToFloat(attrValue, element.paddingRight)
                "paddingBottom" -> element.paddingBottom = ZMLUtil.stringToFloat(attrValue, element.paddingBottom)
                "error" -> element.isErrorOccurred = ZMLUtil.toBoolean(attrValue)
                "errorMsg" -> element.errorMsg = attrValue
                "cornerRadius" -> element.cornerRadius = ZMLUtil.stringToFloat(attrValue, element.cornerRadius)
                "minHeight" -> element.minHeight = ZMLUtil.stringToFloat(attrValue, element.minHeight)
                "bgImage" -> if (element is PageColumn) {
                    // For columns, a bgImage holding a "${" placeholder is also kept as
                    // fieldValues. The decoded value is always stored as the background image
                    // value.
                    if (attrValue.contains("\${")) {
                        element.fieldValues = attrValue
                    }
                    element.setBgImageValue(ZMLUtil.getURLDecodedValue(attrValue))
                }
                "fields", "value" -> element.fieldValues = attrValue
                "action" -> if (attrValue.isNotEmpty() && "none" != attrValue) {
                    val pageAction = getActionForElement(attrs, attrValue)
                    element.action = pageAction
                    pageAction.elementID = element.elementId
                }
                "height" -> element.height = attrValue
                "width" -> element.width = attrValue
                "vAlign" -> element.vAlignment = getVerticalAlignment(attrValue)
                "hAlign" -> element.hAlignment = getHorizontalAlignment(attrValue)
            }
        }
        return element
    }

    /**
     * The background colour comes only from bgColor and keeps the style's current colour when
     * absent; the remaining text attributes come from setTextProperties.
     */
    private fun setButtonProperties(buttonAttributes: NamedNodeMap, buttonStyle: ButtonStyle) {
        buttonStyle.backgroundColor = getColorFromAttributes(buttonAttributes, "bgColor", buttonStyle.backgroundColor)
        setTextProperties(buttonAttributes, buttonStyle)
    }

    /**
     * Boolean attributes use Kotlin's toBoolean, so only "true" in any case gives true: "TRUE"
     * sets it, while "yes" or "1" clear it. "size" and "fontSize" are synonyms, and unparsable
     * sizes and colours keep the current value.
     */
    private fun setTextProperties(textAttributes: NamedNodeMap, textStyle: TextStyle) {
        for (attrIndex in 0 until textAttributes.length) {
            val attrValue = textAttributes.item(attrIndex).nodeValue
            val attrName = textAttributes.item(attrIndex).nodeName
            when (attrName) {
                "italic" -> textStyle.isItalic = if (attrValue != null) attrValue.toBoolean() else textStyle.isItalic
                "bold" -> textStyle.isBold = if (attrValue != null) attrValue.toBoolean() else textStyle.isBold
                "underline" -> textStyle.isUnderlineEnabled = if (attrValue != null) attrValue.toBoolean() else textStyle.isUnderlineEnabled
                "fontFamily" -> textStyle.fontFamily = getFontFamily(attrValue)
                "size", "fontSize" -> textStyle.textSize = getTextSize(attrValue, textStyle.textSize)
                "color" -> textStyle.textColor = ZMLUtil.getColor(attrValue, textStyle.textColor)
                "uppercase" -> textStyle.isUppercase = if (attrValue != null) attrValue.toBoolean() else textStyle.isUppercase
            }
        }
    }

    /**
     * The action type is decided by the action attribute's value, case-sensitively: "Form" gives
     * 202, "Report" 203, "Page" 205, and unknown values 200. A parameter map is then built from
     * the node's other attributes and replaces the action's map.
     */
    private fun getActionForElement(elementAttrs: NamedNodeMap, actionType: String): PageAction {
        val action = PageAction(getActionType(actionType))
        val paramsMap = HashMap<String, String>()

        // Form, report and page actions start with a default compType; an explicit form, report or
        // page attribute below overrides it.
        when (action.actionType) {
            202 -> paramsMap.put("compType", "form")
            203 -> paramsMap.put("compType", "report")
            205 -> paramsMap.put("compType", "page")
        }

        for (index in 0 until elementAttrs.length) {
            val attrValue = elementAttrs.item(index).nodeValue
            val attrName = elementAttrs.item(index).nodeName

            when (attrName) {
                "environment" -> {
                    paramsMap[attrName] = attrValue.lowercase()
                }
                "config",
                "target",
                "functionName",
                "url",
                "parameters",
                "appLinkName" -> {
                    paramsMap[attrName] = attrValue
                }
                "form",
                "report",
                "page" -> {
                    paramsMap["compType"] = attrName
                    paramsMap["componentLinkName"] = attrValue
                }
                "componentLinkName",
                "linkName" -> {
                    paramsMap["componentLinkName"] = attrValue
                }
                "executeWorkflow" -> {
                    // Only "afterConfirmation", in any case, sets execute-after-confirmation; any
                    // other value clears it.
                    action.isExecuteAfterConfirmation = isExecuteFunctionAfterConfirmation(attrValue)
                }
                "content" -> {
                    action.contentString = attrValue
                }
                "confirmationMsg" -> {
                    action.confirmationMessage = attrValue
                }
                "confirmButtonText" -> {
                    action.confirmButtonText = attrValue
                }
                "cancelButtonText" -> {
                    action.cancelButtonText = attrValue
                }
                "funArgs" -> {
                    action.functionArgs = attrValue
                }
            }
        }

        action.paramsMap = paramsMap
        return action
    }

    /**
     * Blank URLs produce no background image. The bg attributes are read from the same node, and
     * unknown values keep the image's current settings, except bgtype, which maps anything unknown
     * to 50030.
     */
    private fun getBackgroundImage(elementAttributes: NamedNodeMap, imageURL: String): BackgroundImage? {
        if (imageURL.isBlank()) {
            return null
        }
        val bgImage = BackgroundImage(imageURL)
        for (index in 0 until elementAttributes.length) {
            val attrValue = elementAttributes.item(index).nodeValue
            val attrName = elementAttributes.item(index).nodeName

            when (attrName) {
                "bgtype" -> bgImage.bgType = getBgImageType(attrValue)
                "bgImagePosition" -> bgImage.position = getBgImagePositionType(attrValue, bgImage.position)
                "bgHorizontalAlign" -> bgImage.horizontalAlign = getBgImageHAlign(attrValue, bgImage.horizontalAlign)
                "bgVerticalAlign" -> bgImage.verticalAlign = getBgImageVAlign(attrValue, bgImage.verticalAlign)
                "bgImageRepeat" -> bgImage.repeatMode = getBgImageRepeatMode(attrValue, bgImage.repeatMode)
            }
        }

        return bgImage
    }

    /**
     * Returns the named attribute's value even when it is empty; only a missing attribute or a
     * null value gives the default.
     */
    private fun getValueFromNodeAttributes(attrs: NamedNodeMap, attrName: String, defaultValue: String
    ): String {
        val attrNode: Node? = attrs.getNamedItem(attrName)
        if (attrNode != null) {
            val attrValue: String? = attrNode.nodeValue
            if (attrValue != null) {
                return attrValue
            }
        }
        return defaultValue
    }

    /**
     * True only when the attribute exists and its value is "true" in any case.
     */
    private fun getBooleanFromNodeAttributes(attrs: NamedNodeMap, attrName: String): Boolean {
        val attrNode: Node? = attrs.getNamedItem(attrName)
        if (attrNode != null) {
            return attrNode.nodeValue?.toBoolean() == true
        }
        return false
    }

    /**
     * Parses the named attribute through ZMLUtil.stringToFloat with the default as fallback; no
     * unit conversion happens here.
     */
    private fun getDIPFromNodeAttributes(attrs: NamedNodeMap, attrName: String, defaultDIPValue: Float): Float {
        var dipValue = defaultDIPValue
        val attrNode: Node? = attrs.getNamedItem(attrName)
        if (attrNode != null) {
            val valueStr: String = attrNode.nodeValue
            dipValue = ZMLUtil.stringToFloat(valueStr, defaultDIPValue)
        }
        return dipValue
    }

    /**
     * Resolves the named attribute as a colour with the given default; a missing attribute returns
     * the default directly.
     */
    private fun getColorFromAttributes(attrs: NamedNodeMap, attrName: String, defaultColor: Int): Int {
        val attrNode: Node? = attrs.getNamedItem(attrName)
        if (attrNode != null) {
            val colorStr = attrNode.nodeValue
            return ZMLUtil.getColor(colorStr, defaultColor)
        }
        return defaultColor
    }

    /**
     * A value containing "px" in any case is parsed through ZMLUtil.stringToFloat, falling back to
     * the map's textSize. Any other value is read as an integer key, falling back to the map's
     * key, and looked up in FontSizeMapping.getTextSize.
     */
    private fun getTextSize(textSize: String, fontSizes: FontSizeMap): Int {
        val lowerCaseSize = textSize.lowercase(Locale.ROOT)
        return if (lowerCaseSize.contains("px")) {
            ZMLUtil.stringToFloat(textSize, fontSizes.textSize.toFloat()).toInt()
        } else {
            FontSizeMap.FontSizeMapping.getTextSize(ZMLUtil.toInt(textSize, fontSizes.key))
        }
    }

    /**
     * Unlike the FontSizeMap overload, a value that is neither px nor an integer returns the
     * default directly instead of looking up a key. Example: "abc" gives defaultTextSize, while
     * "3" gives FontSizeMapping.getTextSize(3).
     */
    private fun getTextSize(textSize: String, defaultTextSize: Int): Int {
        val lowerCaseSize = textSize.lowercase(Locale.ROOT)
        return if (lowerCaseSize.contains("px")) {
            ZMLUtil.stringToFloat(textSize, defaultTextSize.toFloat()).toInt()
        } else {
            val fontSize: Int = ZMLUtil.toInt(textSize, -1)
            if (fontSize == -1) {
                defaultTextSize
            } else FontSizeMap.FontSizeMapping.getTextSize(fontSize)
        }
    }

    /**
     * Same rule as the text-size overload, but the px fallback is the map's iconSize and keys are
     * looked up in FontSizeMapping.getIconSize.
     */
    private fun getIconSize(size: String, fontSizes: FontSizeMap): Int {
        val lowerCaseSize = size.lowercase(Locale.ROOT)
        return if (lowerCaseSize.contains("px")) {
            ZMLUtil.stringToFloat(size, fontSizes.iconSize.toFloat()).toInt()
        } else {
            FontSizeMap.FontSizeMapping.getIconSize(ZMLUtil.toInt(size, fontSizes.key))
        }
    }

    /**
     * Case-sensitive: only "top", "middle" and "bottom" map to 101 to 103. Null or anything else
     * gives 100, the value ensureAlignmentProperties treats as inheritable.
     */
    private fun getVerticalAlignment(elementAlignment: String?): Int {
        return when (elementAlignment) {
            "top" -> 101
            "middle" -> 102
            "bottom" -> 103
            else -> 100
        }
    }

    /**
     * Case-sensitive: only "left", "center" and "right" map to 111 to 113. Null or anything else
     * gives 110, which ensureAlignmentProperties treats as inheritable.
     */
    private fun getHorizontalAlignment(elementAlignment: String?): Int {
        return when (elementAlignment) {
            "left" -> 111
            "right" -> 113
            "center" -> 112
            else -> 110
        }
    }

    /**
     * Unknown values return the given default rather than 800, so an unrecognised textAlign keeps
     * whatever alignment the text already had.
     */
    private fun getTextAlignment(textAlign: String?, defaultTextAlignment: Int): Int {
        return when (textAlign) {
            "left" -> 801
            "right" -> 803
            "center" -> 802
            else -> defaultTextAlignment
        }
    }

    /**
     * Matching is by case-sensitive prefix, so "lato" must be lowercase while the Roboto names
     * need a capital R. Anything else, including null, gives DEFAULT.
     */
    private fun getFontFamily(font: String?): FontFamily {
        if (font == null) {
            return FontFamily.DEFAULT
        }
        return when {
            font.startsWith("lato") -> FontFamily.LATO
            // "Robotoslab" must be tested before "Roboto", because every "Robotoslab..." value
            // also starts with "Roboto".
            font.startsWith("Robotoslab") -> FontFamily.ROBOTO_SLAB
            font.startsWith("Roboto") -> FontFamily.ROBOTO
            else -> FontFamily.DEFAULT
        }
    }

    private fun getButtonType(buttonType: String?, defaultButtonType: Int): Int {
        return when (buttonType) {
            "flat" -> 1000
            "rounded" -> 1001
            else -> defaultButtonType
        }
    }

    /**
     * "weburl" and "url" are synonyms, and an unknown or null type keeps the default passed in.
     */
    private fun getImageType(imageType: String?, defaultImageType: Int): Int {
        return when (imageType) {
            "icon" -> 901
            "weburl", "url" -> 903
            "computer" -> 902
            else -> defaultImageType
        }
    }

    private fun getActionType(actionType: String?): Int {
        return when (actionType) {
            "Function" -> 201
            "Form" -> 202
            "Report" -> 203
            "Page" -> 205
            "Share" -> 206
            "Link" -> 204
            else -> 200
        }
    }

    /**
     * Case-insensitive, so "Fill" and "FILL" also trigger equal width sharing in getRowElement.
     */
    private fun isFillSize(value: String?): Boolean {
        return "fill".equals(value, ignoreCase = true)
    }

    private fun isExecuteFunctionAfterConfirmation(executeValue: String?): Boolean {
        return "afterConfirmation".equals(executeValue, ignoreCase = true)
    }

    /**
     * Names not in chartMap, including null, give 600.
     */
    private fun getChartType(chartType: String?): Int {
        return chartMap[chartType] ?: 600
    }

    /**
     * Unknown or null values keep the default passed in.
     */
    private fun getBgImagePositionType(string: String?, defaultType: Int): Int {
        return when (string) {
            "fit" -> 50001
            "fill" -> 50002
            "tile" -> 50003
            else -> defaultType
        }
    }

    private fun getBgImageRepeatMode(string: String?, defaultMode: Int): Int {
        return when (string) {
            "repeat" -> 50014
            "no-repeat" -> 50011
            "repeat-x" -> 50012
            "repeat-y" -> 50013
            else -> defaultMode
        }
    }

    private fun getBgImageVAlign(string: String?, defaultValue: Int): Int {
        return when (string) {
            "top" -> 50024
            "center" -> 50025
            "bottom" -> 50026
            else -> defaultValue
        }
    }

    private fun getBgImageHAlign(string: String?, defaultValue: Int): Int {
        return when (string) {
            "left" -> 50021
            "center" -> 50022
            "right" -> 50023
            else -> defaultValue
        }
    }

    /**
     * Compared after lowercasing, so "Gallery" and "WEBURL" both match; anything else gives 50030.
     */
    private fun getBgImageType(string: String): Int {
        return when (string.lowercase(Locale.ROOT)) {
            "gallery" -> 50031
            "weburl" -> 50032
            else -> 50030
        }
    }

    /**
     * Keys must match the chart type attribute exactly, including case and spaces, for example
     * "Stacked Area". Any other spelling falls to 600 in getChartType.
     */
    private val chartMap = mapOf(
        "Column" to 601, "Stacked Column" to 602, "Stacked Percentage Column" to 603, "Bar" to 604,
        "Stacked Bar" to 605, "Stacked Percentage Bar" to 606, "Line" to 607, "Scatter" to 608,
        "Area" to 609, "Stacked Area" to 610, "Web" to 611, "Stacked Web" to 612, "Pie" to 613,
        "Donut" to 614, "Semi Donut" to 615, "Funnel" to 616
    )
}
