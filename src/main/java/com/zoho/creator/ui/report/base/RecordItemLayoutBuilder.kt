/*
 * Builds the Android View for one record item from a ZML layout panel. When type is 2, the given
 * datablock's custom layout is used; any other type uses the report's quick view layout. Either
 * path falls back to a default panel with one 72px-high row holding a full-width column.
 * buildLayoutModel turns the chosen node into a PagePanel through a lazily created ZMLPageBuilder,
 * set up for list items, the current dark mode and the theme link colour. getItemLayout builds
 * that model on first use, then inflates a new View from the cached model on every call.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.graphics.Typeface
import android.view.View
import androidx.core.content.ContextCompat
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.zml.android.ZMLBuilderProperties
import com.zoho.creator.zml.android.ZMLPageBuilder
import com.zoho.creator.zml.android.interfaces.ZMLHelper
import com.zoho.creator.zml.android.model.FontInfo
import com.zoho.creator.zml.android.model.PagePanel
import com.zoho.creator.zml.android.util.ZMLUtil
import org.w3c.dom.Node

class RecordItemLayoutBuilder(context: Context,
                              private val zcReport : ZCReport,
                              private val type :Int,
                              private val datablock :ZCDatablock?) {

    /**
     * This constructor passes no datablock, so a type of 2 makes buildLayoutModel throw.
     */
    constructor(activity: ZCBaseActivity, zcReport : ZCReport, type :Int) : this(activity, zcReport, type, null)

    /**
     * Set once by buildLayoutModel and reused by every later getItemLayout call.
     */
    private var layoutModel :PagePanel? = null
    /**
     * Created on first access, so dark mode and theme colour are read from the context at that
     * moment.
     */
    private val mBuilder: ZMLPageBuilder by lazy {
       val props = ZMLBuilderProperties()
            props!!.isListItemView = true
            props!!.isDarkTheme = ZCBaseUtilKt.isDarkModeApplied(context)
          props!!.linkTextColor = ZCBaseUtil.getThemeColor(context)
          val zmlBuilder = ZMLPageBuilder(context,props!!)
            // Fonts named in the layout are resolved through ZCReportUIUtil.
            zmlBuilder!!.setZMLHelper(object : ZMLHelper {
              override fun getTypeface(context: Context, fontInfo: FontInfo): Typeface {
                 return ZCReportUIUtil.getTypeface(context,fontInfo)
              }
           })
        zmlBuilder
    }

    fun buildLayoutModel(){
        // type 2 builds the detail view datablock layout
        layoutModel = mBuilder.getPanelElement(if(type == 2){
            if(datablock !=null){
                getDetailViewDatablockLayoutNode()
            }else{
                // A detail view layout has no fallback source, so a missing datablock stops the
                // build here.
                throw UnsupportedOperationException("Datablock instance not available..")
            }
        }else{
            getQuickViewLayoutNode()
        })
    }

    fun getItemLayout():View{
        if(layoutModel == null){
            buildLayoutModel()
        }
        // Each call returns a fresh View built from the same cached panel model.
        val layoutView = mBuilder.getPanelView(layoutModel!!)
        layoutView.setBackgroundColor(ContextCompat.getColor(layoutView.context,R.color.recordlisting_item_background_color))
        ZCViewUtil.setImageFieldLinkNamesForQuickView(zcReport!!, layoutView!!)
        return layoutView
    }


    private fun getQuickViewLayoutNode():Node{
        // With a layouts tag, the first quick view datablock's layout is used; otherwise the
        // report's custom layout XML string is parsed. An empty list or an empty string yields
        // null.
        val layoutNode : Node? = if(zcReport!!.isLayoutsTagFound()){
            if(zcReport!!.getQuickViewDatablocksList().isNotEmpty()){
                (zcReport!!.getQuickViewDatablocksList()[0] as ZCDatablock).getCustomLayoutXmlNode()
            }else{
                null
            }
        }else{
            if(zcReport!!.getCustomLayoutXML().length > 0){
                ZMLUtil.stringToNode(zcReport.getCustomLayoutXML())
            }else{
                null
            }
        }

        // Only a node whose first child is named panel is used, and that child, not the wrapper
        // node, is returned.
        if(layoutNode != null && layoutNode!!.firstChild!!.nodeName == "panel") {
            // Failures while stripping empty text nodes are ignored, and the panel is still
            // returned.
            try {
                ZMLUtil.removeEmptyTextnode(layoutNode.firstChild!!)
            } catch (e: Exception) {
            }
            return layoutNode.firstChild!!
        }
        // Default layout of a single 72px row with one full-width column.
        return ZMLUtil.stringToNode("<panel><pr height='72px' width='fill'><pc width='100%'></pc></pr></panel>")!!
    }

    private fun getDetailViewDatablockLayoutNode():Node{
        var layoutNode: Node? = datablock!!.getCustomLayoutXmlNode()
        // The safe calls send a null node or a missing first child to the default layout.
        if(layoutNode?.firstChild?.nodeName == "panel") {
            try {
                ZMLUtil.removeEmptyTextnode(layoutNode.firstChild!!)
            } catch (e: Exception) {
            }
            return layoutNode.firstChild!!
        }
        return ZMLUtil.stringToNode("<panel><pr height='72px' width='fill'><pc width='100%'></pc></pr></panel>")!!
    }
}
