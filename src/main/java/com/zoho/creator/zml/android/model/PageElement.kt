/*
 * Holds the layout and styling state shared by every page element: size strings, alignment codes,
 * corner radius, background colour, title, action and error state. Margin and padding are kept in
 * two private RectF objects and exposed only through per-side properties and the setMargin and
 * setPadding helpers, which write all four sides at once. The parent link can only be assigned
 * from inside the module, which PageElementContainer does whenever it adds or substitutes a child.
 */
package com.zoho.creator.zml.android.model

import android.graphics.RectF

open class PageElement @JvmOverloads constructor(val elementType: Int = -1) {
    var parentElement: PageElementContainer? = null
        private set
    /**
     * The per-side properties below read and write this rectangle directly, so marginTop and
     * setMargin change the same storage; the RectF itself is never handed out.
     */
    private val margin: RectF = RectF(0f, 0f, 0f, 0f)
    private val padding: RectF = RectF(0f, 0f, 0f, 0f)
    var elementId: String = ""
    var isErrorOccurred: Boolean = false
    var title: Title? = null
    internal var titleInternal: Title? = null
    var width: String = ""
    var height: String = ""
    var minHeight: Float = -1f
    var vAlignment: Int = 100
    var hAlignment: Int = 110

    var cornerRadius: Float = 0f
    var bgColor: Int = 0
    var fieldValues: String = ""
    var action: PageAction? = null
    internal var vAlignInternal: Int = 100
    internal var hAlignInternal: Int = 110
    var errorMsg: String = ""

    /**
     * Margin values
     */
    var marginTop: Float
        get() = margin.top
        set(value) {
            margin.top = value
        }
    var marginLeft: Float
        get() = margin.left
        set(value) {
            margin.left = value
        }
    var marginRight: Float
        get() = margin.right
        set(value) {
            margin.right = value
        }
    var marginBottom: Float
        get() = margin.bottom
        set(value) {
            margin.bottom = value
        }

    /**
     * Padding values
     */
    var paddingLeft: Float
        get() = padding.left
        set(value) {
            padding.left = value
        }
    var paddingRight: Float
        get() = padding.right
        set(value) {
            padding.right = value
        }
    var paddingTop: Float
        get() = padding.top
        set(value) {
            padding.top = value
        }
    var paddingBottom: Float
        get() = padding.bottom
        set(value) {
            padding.bottom = value
        }
    /**
     * Overwrites all four sides, so setMargin(4f) after marginTop = 10f leaves top, left, right
     * and bottom all at 4f.
     */
    fun setMargin(margin: Float) {
        this.margin.left = margin
        this.margin.top = margin
        this.margin.right = margin
        this.margin.bottom = margin
    }

    fun setPadding(padding: Float) {
        this.padding.left = padding
        this.padding.top = padding
        this.padding.right = padding
        this.padding.bottom = padding
    }

    /**
     * Code outside the module can only read parentElement. A later call replaces the previous
     * parent without removing this element from that parent's child list.
     */
    internal fun setParentElement(zcPageElementContainer: PageElementContainer) {
        parentElement = zcPageElementContainer
    }

    fun setExternalData(externalData: Boolean) {
    }

    fun setExternalDataType(externalDataType: String?) {}

}
