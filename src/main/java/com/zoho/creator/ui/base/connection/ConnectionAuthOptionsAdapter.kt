/*
 * Drives a RecyclerView list of ways to authorize a connection: an optional info card, an
 * authorizations section, a connections section (each a header plus one row per item) and a
 * closing "link new account" row. buildItemPositionDetails runs once from init and records where
 * each section starts in the flat list. getItemViewType and the position-to-index helpers read
 * those offsets to map any adapter position back to a row kind and a data item. Row clicks are
 * only reported to the listener; the selected item changes only through updateSelectedOption or
 * clearSelectedOption, which rebind the rows. On rebind the selected row shows its reuse button,
 * and a selected connection row also shows an auth-name field whose text is kept in authNameCache
 * across recycling.
 */
package com.zoho.creator.ui.base.connection

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.model.connection.ZCConnectionAuthorizationData
import com.zoho.creator.framework.model.connection.ZCConnectionAuthorizations
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.theme.getZCAndroidTheme

class ConnectionAuthOptionsAdapter constructor(private val context: Context, private val zcApplication: ZCApplication, private val connection: ZCConnection, private val connectionAuthorizations: ZCConnectionAuthorizations) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids. A position that matches none of them falls back to the base adapter's default
     * type, which onCreateViewHolder renders as an empty View.
     */
    companion object {
        private const val VIEWTYPE_AUTHORIZE_INFO_CARD = 1
        private const val VIEWTYPE_LINK_NEW_ACCOUNT = 2
        private const val VIEWTYPE_AUTHORIZATIONS_SECTION_HEADER = 3
        private const val VIEWTYPE_CONNECTIONS_SECTION_HEADER = 4
        private const val VIEWTYPE_AUTHORIZATION_OPTION = 5
        private const val VIEWTYPE_CONNECTION_OPTION = 6
    }

    /**
     * Copies of the source lists, refilled by buildItemPositionDetails; the position arithmetic
     * below indexes into these copies.
     */
    private val authorizations = mutableListOf<ZCConnectionAuthorizationData>()
    private val connections = mutableListOf<ZCConnectionAuthorizationData>()
    private val inflater = LayoutInflater.from(context)
    /**
     * Typed auth names, keyed by position minus connectionsGroupPosition, so the first connection
     * row uses key 1. Both the TextWatcher and onBindViewHolder use this key, which lets text
     * survive when a holder is recycled.
     */
    private val authNameCache: SparseArray<String?> by lazy {
        SparseArray<String?>()
    }
    private val inputMethodManager by lazy {
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }
    private var mItemCount: Int = 0
    private var isNeedToShowInfoCard = true
    /**
     * Adapter position of each section header, or -1 when that section has no items and so no
     * header.
     */
    private var authorizationsGroupPosition = -1
    private var connectionsGroupPosition = -1

    /**
     * Only sets the flag. Positions and item count come from buildItemPositionDetails, which runs
     * from init, while getItemViewType reads the flag on every call.
     */
    fun setNeedToShowInfoCard(isNeedToShowInfoCard: Boolean) {
        this.isNeedToShowInfoCard = isNeedToShowInfoCard
    }

    init {
        buildItemPositionDetails()
    }

    /**
     * Worked example with the info card shown, 2 authorizations and 3 connections: card at 0,
     * authorizations header at 1, authorization rows at 2–3, connections header at 4, connection
     * rows at 5–7 and the link row at 8, for a count of 9. With both lists empty the count is 2:
     * the card and the link row.
     */
    private fun buildItemPositionDetails() {
        authorizations.clear()
        connections.clear()
        authorizationsGroupPosition = -1
        connectionsGroupPosition = -1
        var itemCount = 0

        if (isNeedToShowInfoCard) {
            itemCount++
        }

        val authorizations = connectionAuthorizations.authorizations

        // A null or empty list adds no header and no rows, and its group position stays -1.
        if (!authorizations.isNullOrEmpty()) {
            this.authorizations.addAll(authorizations)
            authorizationsGroupPosition = itemCount
            itemCount += (authorizations.size + 1)
        }

        val connections = connectionAuthorizations.connections
        if (!connections.isNullOrEmpty()) {
            this.connections.addAll(connections)
            connectionsGroupPosition = itemCount
            itemCount += (connections.size + 1)
        }

        // The link row is always counted, so it always takes the last position.
        itemCount += 1 // for link new account layout.

        mItemCount = itemCount
    }

    override fun getItemCount(): Int {
        return mItemCount
    }

    var listner: OptionLayoutClickListener? = null
    var selectedOption: ZCConnectionAuthorizationData? = null
        private set

    /**
     * The checks run in a fixed order. The info card claims position 0 only while the flag is set,
     * and the last position is tested before the headers. With the card hidden and both sections
     * empty, position 0 is therefore the link row.
     */
    override fun getItemViewType(position: Int): Int {

        if (isNeedToShowInfoCard && position == 0) {
            return VIEWTYPE_AUTHORIZE_INFO_CARD
        }

        if (position == (mItemCount - 1)) {
            return VIEWTYPE_LINK_NEW_ACCOUNT
        }

        if (position == authorizationsGroupPosition) {
            return VIEWTYPE_AUTHORIZATIONS_SECTION_HEADER
        }

        if (position == connectionsGroupPosition) {
            return VIEWTYPE_CONNECTIONS_SECTION_HEADER
        }

        // A position is an option row when it falls after the header and within the list size. In
        // the example, position 3 gives 1 < 3 ≤ 1 + 2.
        if (authorizationsGroupPosition != -1 && position <= authorizationsGroupPosition + authorizations.size && authorizationsGroupPosition + 1 <= position) {
            return VIEWTYPE_AUTHORIZATION_OPTION
        }

        if (connectionsGroupPosition != -1 && position <= connectionsGroupPosition + connections.size && connectionsGroupPosition + 1 <= position) {
            return VIEWTYPE_CONNECTION_OPTION
        }

        return super.getItemViewType(position)
    }

    /**
     * Listeners are attached once, when the holder is created. They read adapterPosition or the
     * current selection when the event fires, so they stay correct after the holder is rebound to
     * another position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val primaryTextColor = ZCBaseUtilKt.getThemeTextColor(context)
        return when (viewType) {
            VIEWTYPE_AUTHORIZE_INFO_CARD -> {
                val view = inflater.inflate(R.layout.connections_authorize_info_card_layout, parent, false)
                val infoTextView: ZCCustomTextView = view.findViewById(R.id.authorize_info_textview)
                view.layoutParams?.let { layoutParams ->
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                        topMargin = 0
                        bottomMargin = 0
                    }
                }
                // Message choice: in a workspace with environments, an environment-based
                // connection names either production or the current environment's display name,
                // and a connection that is not environment-based gets the all-environments text. A
                // workspace without environments always gets the production text.
                infoTextView.text = if (connection.isWorkspaceHasEnvironment) {
                    if (connection.isEnvironmentBased) {
                        if (zcApplication.getCurrentEnvironment() == ZCEnvironment.PRODUCTION) {
                            ZCBaseUtilKt.stringFromHtml(context.getString(R.string.connections_info_reuseauth_productionenvironment, connection.serviceDisplayName))
                        } else {
                            val envName: String = ZCBaseUtilKt.getEnvironmentDisplayName(context, zcApplication.getCurrentEnvironment())
                            ZCBaseUtilKt.stringFromHtml(context.getString(R.string.connections_info_reuseauth_devstageenv, connection.serviceDisplayName, envName))
                        }
                    } else {
                        ZCBaseUtilKt.stringFromHtml(context.getString(R.string.connections_info_reuseauth_allenvironment, connection.serviceDisplayName))
                    }

                } else {
                    ZCBaseUtilKt.stringFromHtml(context.getString(R.string.connections_info_reuseauth_productionenvironment, connection.serviceDisplayName))
                }
                NonBindableViewHolder(view)
            }
            VIEWTYPE_LINK_NEW_ACCOUNT -> {
                val view = inflater.inflate(R.layout.connections_link_new_account_layout, parent, false)
                view.findViewById<TextView>(R.id.action_icon).setTextColor(primaryTextColor)
                val tv = view.findViewById<TextView>(R.id.link_new_account_action_label)
                tv.setTextColor(primaryTextColor)
                val container = view.findViewById<View>(R.id.link_new_account_container)
                // The ripple is built over the container's existing background with a zero corner
                // radius.
                container.background = ZCBaseUtilKt.getRoundedSelector(ContextCompat.getColor(container.context, R.color.black_ripple_color),
                        0, container.background)
                container.setOnClickListener {
                    listner?.onLinkNewAccountClicked()
                }
                NonBindableViewHolder(view)
            }
            VIEWTYPE_AUTHORIZATIONS_SECTION_HEADER, VIEWTYPE_CONNECTIONS_SECTION_HEADER -> {
                // The header layout's root is cast directly, so it must inflate to a
                // ZCCustomTextView.
                HeaderViewHolder(inflater.inflate(R.layout.connection_authoptions_section_header_layout, parent, false) as ZCCustomTextView)
            }
            VIEWTYPE_AUTHORIZATION_OPTION -> {
                val view = inflater.inflate(R.layout.connection_authorization_option_layout, parent, false)
                val holder = AuthorizationsItemViewHolder(view).apply {
                    applyDefaultConfigToOptionItemViewHolder(this)
                }
                holder.reuseButton.setOnClickListener {
                    // Authorization rows offer no custom name, so reuse is reported with a null
                    // name.
                    onReuseButtonClicked(null)
                }
                holder
            }
            VIEWTYPE_CONNECTION_OPTION -> {
                val view = inflater.inflate(R.layout.connection_option_layout, parent, false)
                val connectionsHolder = ConnectionsItemViewHolder(view).apply {
                    applyDefaultConfigToOptionItemViewHolder(this)
                }
                // On each edit this updates the reuse button's enabled state and stores the text
                // under the same cache key that onBindViewHolder reads back.
                val authNameTextChangeListener = object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                        updateEnableStateForReuseButton(connectionsHolder.reuseButton, editable)
                        authNameCache.put((connectionsHolder.adapterPosition - connectionsGroupPosition), connectionsHolder.authNameEditText.text.toString())
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }
                }
                connectionsHolder.authNameEditText.addTextChangedListener(authNameTextChangeListener)
                // Go, Next and Done submit only when the text is not blank. Returning false in
                // every other case leaves the event to the default IME handling.
                connectionsHolder.authNameEditText.setOnEditorActionListener { _, actionId, _ ->
                    if ((actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) && connectionsHolder.authNameEditText.text.isNotBlank()) {
                        onReuseButtonClicked(connectionsHolder.authNameEditText.text.toString())
                        return@setOnEditorActionListener true
                    }
                    return@setOnEditorActionListener false
                }

                // Blank text is ignored here as well, matching the disabled state set by
                // updateEnableStateForReuseButton.
                connectionsHolder.reuseButton.setOnClickListener {
                    if (connectionsHolder.authNameEditText.text.isNotBlank()) {
                        onReuseButtonClicked(connectionsHolder.authNameEditText.text.toString())
                    }
                }
                connectionsHolder
            }
            else -> {
                // Nothing to show for default view;
                NonBindableViewHolder(View(context))
            }
        }
    }

    /**
     * Null or blank text dims the button to 0.4 alpha and disables it. Any other text restores
     * full alpha and enables it.
     */
    private fun updateEnableStateForReuseButton(view: View, editable: Editable?) {
        if (editable.isNullOrBlank()) {
            view.apply {
                alpha = 0.4f
                isEnabled = false
            }
        } else {
            view.apply {
                alpha = 1f
                isEnabled = true
            }
        }
    }

    /**
     * Does nothing when nothing is selected. The listener receives the current selection, not the
     * row that owns the button.
     */
    private fun onReuseButtonClicked(authName: String?) {
        selectedOption?.let {
            listner?.onReuseButtonClicked(it, authName)
        }
    }

    /**
     * Shared setup for both option row types, since ConnectionsItemViewHolder extends
     * AuthorizationsItemViewHolder. A row click passes the previous selection and the tapped item
     * to the listener but leaves selectedOption unchanged.
     */
    private fun applyDefaultConfigToOptionItemViewHolder(holder: AuthorizationsItemViewHolder) {
        holder.itemView.background = ZCBaseUtilKt.getRoundedSelector(ContextCompat.getColor(context, R.color.black_ripple_color),
                0, holder.itemView.background)
        holder.itemView.setOnClickListener { view ->
            getAuthorizationDataForAdapterPosition(holder.adapterPosition)?.let { item ->
                listner?.onItemClicked(view, selectedOption, item)
            }
        }
        // The theme colour is applied only when the button background is a GradientDrawable. This
        // runs before the wrap below, so the tinted drawable is the one that gets wrapped in the
        // ripple.
        context.getZCAndroidTheme()?.let { zcTheme ->
            val backgroundDrawable = holder.reuseButton.background
            if (backgroundDrawable is GradientDrawable) {
                backgroundDrawable.setColor(zcTheme.colorPrimary)
                holder.reuseButton.setTextColor((zcTheme.textColorOnPrimary))
            }
        }
        holder.reuseButton.background = ZCBaseUtilKt.getRoundedSelector(ContextCompat.getColor(context, R.color.white_ripple_color),
                context.resources.getDimension(R.dimen.connections_auth_reusebtn_radius).toInt(), holder.reuseButton.background)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            when (getItemViewType(position)) {
                VIEWTYPE_CONNECTIONS_SECTION_HEADER -> {
                    holder.textView.text = context.getString(R.string.connections_label_connections)
                }
                VIEWTYPE_AUTHORIZATIONS_SECTION_HEADER -> {
                    holder.textView.text = context.getString(R.string.connections_label_authorizations)
                }
            }
        } else if (holder is ConnectionsItemViewHolder) {
            // Example: with the connections header at 4, position 5 gives index 0.
            val index = position - (connectionsGroupPosition + 1)
            connections.getOrNull(index)?.let { data ->
                bindDefaultDataToOptionItemViewHolder(holder, data)
                val isSelectedItem = data == selectedOption
                if (isSelectedItem) {
                    (holder.nameTextView.layoutParams as? ViewGroup.MarginLayoutParams)?.let { marginLayoutParams ->
                        marginLayoutParams.bottomMargin = 0
                    }
                    // The divider is shown under a selected connection row unless it is the last
                    // connection.
                    if (index == connections.lastIndex) {
                        holder.dividerView.visibility = View.GONE
                    } else {
                        holder.dividerView.visibility = View.VISIBLE
                    }
                    val authNameEditText = holder.authNameEditText
                    // Reads the cache with key index + 1. Calling setText also fires the
                    // TextWatcher, which writes the same text back.
                    authNameEditText.setText(authNameCache.get(position - connectionsGroupPosition) ?: "")
                    updateEnableStateForReuseButton(holder.reuseButton, authNameEditText.text)
                    authNameEditText.visibility = View.VISIBLE
                    // Focus is requested, the keyboard shown and the cursor moved to the end only
                    // when the field is not already focused.
                    if (!authNameEditText.hasFocus()) {
                        authNameEditText.requestFocus()
                        showKeyboard(authNameEditText)
                        authNameEditText.setSelection(authNameEditText.text.length)
                    }
                } else {
                    (holder.nameTextView.layoutParams as? ViewGroup.MarginLayoutParams)?.let { marginLayoutParams ->
                        marginLayoutParams.bottomMargin = context.resources.getDimension(R.dimen.connections_auth_options_bottommargin).toInt()
                    }
                    // Rows that are not selected hide the name field and the divider and keep the
                    // standard bottom margin.
                    holder.authNameEditText.visibility = View.GONE
                    holder.dividerView.visibility = View.GONE
                }
            }
        } else if (holder is AuthorizationsItemViewHolder) {
            authorizations.getOrNull(position - (authorizationsGroupPosition + 1))?.let { data ->
                bindDefaultDataToOptionItemViewHolder(holder, data)
            }
        }
    }

    private fun showKeyboard(view: View) {
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Selection is decided by equality with selectedOption. It drives both the radio button and
     * whether the reuse button is visible.
     */
    private fun bindDefaultDataToOptionItemViewHolder(holder: AuthorizationsItemViewHolder, data: ZCConnectionAuthorizationData) {
        holder.nameTextView.text = data.name
        if (data == selectedOption) {
            holder.reuseButton.visibility = View.VISIBLE
            holder.radioButton.isChecked = true
        } else {
            holder.reuseButton.visibility = View.GONE
            holder.radioButton.isChecked = false
        }
    }

    /**
     * Clears the selection, so on rebind no row shows a reuse button or the name field.
     */
    fun clearSelectedOption() {
        updateSelectedOption(null)
        notifyOptionSelectionChanged()
    }

    fun updateSelectedOption(selectedOption: ZCConnectionAuthorizationData?) {
        this.selectedOption = selectedOption
        notifyOptionSelectionChanged()
    }

    private fun notifyOptionSelectionChanged() {
        // Rebinds positions 1 through mItemCount - 2, so position 0 and the link row are not
        // rebound. With a count of 9 that is positions 1 to 7.
        notifyItemRangeChanged(1, mItemCount - 2)
    }

    /**
     * Returns null for headers, the info card and the link row. Option rows map to an index just
     * past their section header.
     */
    private fun getAuthorizationDataForAdapterPosition(adapterPosition: Int): ZCConnectionAuthorizationData? {
        return when (getItemViewType(adapterPosition)) {
            VIEWTYPE_AUTHORIZATION_OPTION -> {
                authorizations.getOrNull(adapterPosition - (authorizationsGroupPosition + 1))
            }
            VIEWTYPE_CONNECTION_OPTION -> {
                connections.getOrNull(adapterPosition - (connectionsGroupPosition + 1))
            }
            else -> null
        }
    }

    /**
     * True only for the final row of either section, for example positions 3 and 7 in the layout
     * traced at buildItemPositionDetails.
     */
    internal fun isLastOptionItemPosition(position: Int): Boolean {
        return when (getItemViewType(position)) {
            VIEWTYPE_AUTHORIZATION_OPTION -> {
                position == (authorizationsGroupPosition + authorizations.size)
            }
            VIEWTYPE_CONNECTION_OPTION -> {
                position == (connectionsGroupPosition + connections.size)
            }
            else -> {
                false
            }
        }
    }

    /**
     * This class is for representing the content which is not going to change dynamically.
     */
    class NonBindableViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The inflated root view is itself the text view.
     */
    class HeaderViewHolder(val textView: ZCCustomTextView) : RecyclerView.ViewHolder(textView)

    /**
     * Open so that connection rows inherit the radio button, name and reuse button along with the
     * shared setup and bind helpers.
     */
    open class AuthorizationsItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val radioButton: RadioButton = view.findViewById(R.id.radio_button)
        val nameTextView: ZCCustomTextView = view.findViewById(R.id.name_textview)
        val reuseButton: TextView = view.findViewById(R.id.reuse_button)
    }

    class ConnectionsItemViewHolder(view: View) : AuthorizationsItemViewHolder(view) {
        val authNameEditText: ZCCustomEditText = view.findViewById(R.id.authname_edittext)
        val dividerView: View = view.findViewById(R.id.divider_view)
    }

    /**
     * Callbacks for row events. customName is null for authorization rows and holds the non-blank
     * typed text for connection rows.
     */
    interface OptionLayoutClickListener {
        fun onReuseButtonClicked(optionItem: ZCConnectionAuthorizationData, customName: String?)
        fun onItemClicked(view: View, previousUserSelection: ZCConnectionAuthorizationData?, newUserSelection: ZCConnectionAuthorizationData)
        fun onLinkNewAccountClicked()
    }
}
