/*
 * setComponentData must be called before the view is created; otherwise nothing loads and the
 * placeholder stays empty. onCreateView makes an empty frame that serves as the container for the
 * child fragment. onViewCreated starts a coroutine tied to the view's lifecycle. The coroutine
 * reads the sections on the IO dispatcher and picks the fragment by component type back on the
 * main thread. It then either replaces the frame's content with that fragment or adds an error
 * text.
 */
package com.zoho.creator.ui.page

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.page.model.EmbedComponentDataHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the place of an embedded component whose type is not known yet: it reads the sections of
 * the component's application, finds the component there and puts the form, report or page
 * fragment for it in its place. A component the sections don't list shows an error text.
 */
class SectionFetchFragment : Fragment() {

    /**
     * Null until setComponentData is called.
     */
    private var componentData: EmbedComponentDataHolder? = null

    fun setComponentData(componentData: EmbedComponentDataHolder) {
        this.componentData = componentData
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FrameLayout(inflater.context).apply {
            // replace() targets its container by id; a generated id means several placeholders on
            // one screen never share a container id.
            id = View.generateViewId()
            // WRAP_CONTENT lets the placeholder take the height of whatever replaces it.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val data = componentData ?: return
        // This scope is cancelled when the fragment's view is destroyed, so a slow lookup does not
        // go on to change a view that is gone.
        viewLifecycleOwner.lifecycleScope.launch {
            // The section list may come from the network, so the lookup runs off the main thread.
            val component = withContext(Dispatchers.IO) { findComponentInSections(data.zcComponent) }
            val fragment = component?.let { getFragmentForComponent(it, data) }
            if (fragment != null) {
                // The lookup can finish after the state has been saved; a plain commit would throw
                // then, while this one goes ahead.
                childFragmentManager.beginTransaction().replace(view.id, fragment).commitAllowingStateLoss()
            } else {
                (view as ViewGroup).addView(getErrorView())
            }
        }
    }

    private suspend fun findComponentInSections(zcComponent: ZCComponent): ZCComponent? {
        val zcApp = zcComponent.zcApp
        return try {
            val sections = ZOHOCreator.getSectionList(zcApp, false)
            ZCBaseUtil.getComponentFromSections(sections, zcComponent.appOwner, zcComponent.appLinkName, zcComponent.componentLinkName, true, zcApp)
        } catch (exception: ZCException) {
            exception.printStackTrace()
            null
        }
    }

    private fun getFragmentForComponent(component: ZCComponent, data: EmbedComponentDataHolder): Fragment? {
        // The type is checked first for a form, then for a report, then for a page. A component
        // that is none of these gives null, which also shows the error text.
        return when {
            component.type == ZCComponentType.FORM -> ZCPageUtil.getFragmentForEmbedZCForm(component, data.zcHtmlTag, data.viewContainer, data.stateListener)
            component.isReportComponent -> ZCPageUtil.getFragmentForEmbedReport(component, data.zcHtmlTag, data.reportProperties, data.viewContainer, data.stateListener)
            component.isPageComponent() -> ZCPageUtil.getFragmentForEmbedPage(component, data.zcHtmlTag, data.viewContainer, data.stateListener)
            else -> null
        }
    }

    private fun getErrorView(): View {
        val context = requireContext()
        return ZCCustomTextView(context, null).apply {
            gravity = Gravity.CENTER
            // A 100 dp minimum keeps the error readable even when the container only wraps its
            // content.
            minHeight = ZCBaseUtil.dp2px(100, context)
            setTextColor(ContextCompat.getColor(context, R.color.inlineview_error_textcolor))
            text = context.getString(R.string.commonerror_erroroccured)
        }
    }
}
