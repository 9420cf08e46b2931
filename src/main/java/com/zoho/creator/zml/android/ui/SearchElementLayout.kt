/*
 * Builds the on-screen search bar for a PageSearch element and passes the text the user enters to
 * a listener. At construction the element's style type picks one of four inflated layouts. Each
 * layout fills its text field and button from the element's search bar and button styles, then
 * sets backgrounds, corner radii and elevation through setColorAndElevation and ZMLUtil drawables.
 * The built view goes through the parent's addView, so the virtual layout records it. A button tap
 * and the keyboard's search or done action both lead to onSearchButtonClicked, which passes
 * non-blank text to searchQueryListener.
 */
package com.zoho.creator.zml.android.ui

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.zoho.creator.zml.android.R
import com.zoho.creator.zml.android.interfaces.TypefaceProvider
import com.zoho.creator.zml.android.model.PageSearch
import com.zoho.creator.zml.android.model.TextStyle
import com.zoho.creator.zml.android.util.IView
import com.zoho.creator.zml.android.util.ZMLUtil

class SearchElementLayout(
    context: Context,
    private val searchElement: PageSearch,
    private val typefaceProvider: TypefaceProvider
) :
    ZMLElementLayout(context), View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * While this is null, a submitted query still clears focus from the field but reaches no one.
     */
    var searchQueryListener: SearchQueryListener? = null

    private val mContext = context

    /**
     * mContext is assigned above this block, and the properties below it are getters with no
     * backing field, so building the view here can use all of them.
     */
    init {
        // Lets children, including their elevation shadows, draw into this layout's padding
        // instead of being cut at its edge.
        clipToPadding = false
        prepareAndAddView()
    }

    private val isRoundedCorners: Boolean
        get() = searchElement.shape == 100

    private val buttonName: String
        get() {
            val btnName = searchElement.buttonName
            // Blank means empty or whitespace only; in either case the localized default search
            // label is used.
            return if (btnName.isBlank()) mContext.resources.getString(R.string.ui_label_search) else btnName
        }

    /**Returns a valid radius value to apply to the CGradientDrawable
    * Rounded corners use the maximum radius, otherwise the flat card radius
     */
    private val searchButtonRadius: Float
        get() = if (isRoundedCorners) {
            // Gives the largest radius a Float can carry here, so the corners are as round as the
            // view's size allows.
            Integer.MAX_VALUE.toFloat()
        } else {
            mContext.resources.getDimension(R.dimen.search_layout_flat_card_radius)
        }

    private val isRTL: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (layoutDirection == View.LAYOUT_DIRECTION_RTL || mContext.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)

    private fun prepareAndAddView() {
        // Add the required search layout based on the style
        val layout = when (searchElement.styleType) {
            2 -> getSearchLayout2()
            3 -> getSearchLayout3()
            4 -> getSearchLayout4()
            else -> getSearchLayoutDefault()
        }
        addView(layout)
    }

    private fun getSearchLayout2(): IView {
        val cardRadius = searchButtonRadius
        // Eight radii, as x/y pairs per corner; the RTL and LTR arrays are mirror images, so the
        // rounded side of the button flips when the layout direction flips.
        val cornerRadius: FloatArray = if (isRTL) {
            floatArrayOf(cardRadius, cardRadius, 0f, 0f, 0f, 0f, cardRadius, cardRadius)
        } else {
            floatArrayOf(0f, 0f, cardRadius, cardRadius, cardRadius, cardRadius, 0f, 0f)
        }
        // Inflated without attaching, because prepareAndAddView adds it through addView so the
        // virtual layout records it.
        val view = LayoutInflater.from(mContext).inflate(R.layout.search_layout_2, this, false)
        val editText: EditText = view.findViewById(R.id.searchEditText)
        val searchButton: Button = view.findViewById(R.id.search_button)
        applyStyleToElementTexts(editText, searchButton)
        searchButton.setOnClickListener(this)
        // The ripple and the gradient underneath both get the same corner radii, so the pressed
        // state keeps the button's shape.
        searchButton.background = ZMLUtil.getRoundedSelector(
            ContextCompat.getColor(mContext, R.color.white_ripple_color),
            ZMLUtil.getGradientDrawable(searchElement.searchButtonStyle.backgroundColor, 0, *cornerRadius),
            *cornerRadius
        )
        setColorAndElevation(
            view, searchElement.searchBarStyle.backgroundColor,
            searchElement.searchBarFallbackColor,
            mContext.resources.getDimension(R.dimen.search_layout_card_elevation), cardRadius
        )
        setElementPadding(this)
        return view as IView
    }

    private fun getSearchLayout3(): IView {
        // This style draws the text field and the button as two separate cards, each with its own
        // colour and elevation.
        val view = LayoutInflater.from(mContext).inflate(R.layout.search_layout_3, this, false)
        val cardRadius = searchButtonRadius
        val editText: EditText = view.findViewById(R.id.searchEditText)
        val searchButtonText: TextView = view.findViewById(R.id.search_button_text)
        applyStyleToElementTexts(editText, searchButtonText)
        val textContainer: View = view.findViewById(R.id.search_edit_text_container)
        setColorAndElevation(
            textContainer, searchElement.searchBarStyle.backgroundColor,
            searchElement.searchBarFallbackColor,
            mContext.resources.getDimension(R.dimen.search_layout_card_elevation), cardRadius
        )
        val buttonContainer: View = view.findViewById(R.id.search_button_container)
        buttonContainer.setOnClickListener(this)
        // The button colour is also passed as its fallback, so a transparent button colour leaves
        // it with no background and no elevation.
        setColorAndElevation(
            buttonContainer, searchElement.searchButtonStyle.backgroundColor,
            searchElement.searchButtonStyle.backgroundColor,
            mContext.resources.getDimension(R.dimen.search_layout_card_elevation), cardRadius
        )
        // Must run after setColorAndElevation, because it wraps whatever background that call
        // left, including null when the colour was transparent.
        buttonContainer.background = ZMLUtil.getRoundedSelector(
            ContextCompat.getColor(mContext, R.color.white_ripple_color),
            buttonContainer.background,
            cardRadius
        )
        setElementPadding(view)
        return view as IView
    }

    private fun getSearchLayout4(): IView {
        val view = LayoutInflater.from(mContext).inflate(R.layout.search_layout_4, this, false)
        val cardRadius = searchButtonRadius
        val editText: EditText = view.findViewById(R.id.searchEditText)
        val searchButton: Button = view.findViewById(R.id.search_button)
        applyStyleToElementTexts(editText, searchButton)
        searchButton.setOnClickListener(this)
        // Unlike style 2, this button gets one radius on all four corners.
        searchButton.background = ZMLUtil.getRoundedSelector(
            ContextCompat.getColor(mContext, R.color.white_ripple_color),
            ZMLUtil.getGradientDrawable(searchElement.searchButtonStyle.backgroundColor, 0, cardRadius), cardRadius
        )
        setColorAndElevation(
            view, searchElement.searchBarStyle.backgroundColor,
            searchElement.searchBarFallbackColor,
            mContext.resources.getDimension(R.dimen.search_layout_card_elevation), cardRadius
        )
        setElementPadding(this)
        return view as IView
    }

    private fun getSearchLayoutDefault(): IView {
        val view = LayoutInflater.from(mContext).inflate(R.layout.search_layout_1, this, false)
        val editText: EditText = view.findViewById(R.id.searchEditText)
        // This style's button is an image, so there is no label to style and it uses a circular
        // black ripple instead of a rounded one.
        val searchButton: ImageView = view.findViewById(R.id.search_button)
        applyStyleToElementTexts(editText, null)
        searchButton.setOnClickListener(this)
        searchButton.background = ZMLUtil.getCircleSelector(
            ContextCompat.getColor(mContext, R.color.black_ripple_color), true, null
        )
        setColorAndElevation(
            view, searchElement.searchBarStyle.backgroundColor,
            searchElement.searchBarFallbackColor,
            mContext.resources.getDimension(R.dimen.search_layout_card_elevation), searchButtonRadius
        )
        setElementPadding(this)
        return view as IView
    }

    /**
     * The text field is always styled; the button text is set and styled only when a TextView is
     * passed, not null.
     */
    private fun applyStyleToElementTexts(editText: EditText, searchButton: TextView?) {
        editText.hint = searchElement.placeholderValue
        editText.setText(searchElement.defaultValue)
        editText.setOnEditorActionListener(this)
        setTextStyleToTextView(searchElement.searchBarStyle, editText)
        if (searchButton != null) {
            val btnName = buttonName
            searchButton.text = btnName
            setTextStyleToTextView(searchElement.searchButtonStyle, searchButton)
        }
    }

    private fun setElementPadding(contentView: View) {
        contentView.setPadding(
            ZMLUtil.dpToPx(searchElement.paddingLeft),
            ZMLUtil.dpToPx(searchElement.paddingTop),
            ZMLUtil.dpToPx(searchElement.paddingRight),
            ZMLUtil.dpToPx(searchElement.paddingBottom)
        )
    }

    /**
     * Picks the colour in order: bgColor, then fallbackColor if bgColor is transparent, and no
     * background if both are transparent. For example, a transparent bar colour with an opaque
     * fallback draws the fallback colour with elevation.
     */
    private fun setColorAndElevation(view: View, bgColor: Int, fallbackColor: Int, elevation: Float, round: Float) {
        var color = bgColor
        var isTransparentColor = false
        if (ZMLUtil.isTransparentColor(color)) {
            if (ZMLUtil.isTransparentColor(fallbackColor)) {
                isTransparentColor = true
            } else {
                color = fallbackColor
            }
        }
        if (isTransparentColor) {
            view.background = null
            ViewCompat.setElevation(view, 0f)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.background = ZMLUtil.getGradientDrawable(color, 0, round)
            ViewCompat.setElevation(view, elevation)
        } else {
            view.background = ZMLUtil.getBackgroundWithShadow(
                view, color, round,
                ContextCompat.getColor(mContext, R.color.shadow_color_pre21), elevation.toInt(), Gravity.BOTTOM
            )
        }
    }

    private fun setTextStyleToTextView(textStyle: TextStyle, textView: TextView) {
        textView.setTextColor(textStyle.textColor)
        // DIP units do not follow the user's font scale, unlike SP.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textStyle.textSize.toFloat())
        textView.typeface = typefaceProvider.getTextTypeface(mContext, textStyle.fontInfo)
    }

    override fun onClick(v: View) {
        onSearchButtonClicked()
    }

    /**
     * Looks the field up by id on every call. A missing field or blank text returns false and does
     * not notify the listener.
     */
    private fun onSearchButtonClicked() : Boolean{
        val editText: EditText? = findViewById(R.id.searchEditText)
        if (editText != null) {
            val query = editText.text.toString()
            if (!query.isBlank()) {
                // Focus is cleared before the listener runs, so the field is no longer focused
                // when the query is handled.
                editText.clearFocus()
                searchQueryListener?.onSearchQueryEntered(query)
                return true
            }
        }
        return false
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Search and done are consumed with true even when the query is blank and nothing is sent;
        // other actions fall through to default handling.
        return when (actionId) {
            EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_DONE -> {
                onSearchButtonClicked()
                true
            }
            else -> {
                false
            }
        }
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        // Only LTR and RTL layout directions change the field's text direction, and only when it
        // differs. Any other value leaves the field as it is.
        val editText: EditText? = findViewById(R.id.searchEditText)
        if (editText != null) {
            if (layoutDirection == View.LAYOUT_DIRECTION_LTR && editText.textDirection != View.TEXT_DIRECTION_LTR) {
                editText.textDirection = View.TEXT_DIRECTION_LTR
            } else if (layoutDirection == View.LAYOUT_DIRECTION_RTL && editText.textDirection != View.TEXT_DIRECTION_RTL) {
                editText.textDirection = View.TEXT_DIRECTION_RTL
            }
        }
        super.onRtlPropertiesChanged(layoutDirection)
    }

    interface SearchQueryListener {
        fun onSearchQueryEntered(query: String)
    }
}
