/*
 * Shows searched addresses as rows in a dropdown-style list, one row per entry of the mutable list
 * handed to the ArrayAdapter. Each row shows the entry's display address and shows or hides a
 * recent-search icon by the constructor flag. The row's radio button is always hidden.
 * updateSearchedAddressList changes that same list in place and then tells the adapter to redraw.
 */
package com.zoho.creator.ui.report.map

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import com.zoho.creator.ui.base.SearchedAddress
import com.zoho.creator.ui.base.ZCCustomTextView

class AdapterForMapViewRecentSearches(mContext: Context, private val searchedAddressList: MutableList<SearchedAddress>, private val isShowRecentSearchIcon: Boolean):ArrayAdapter<SearchedAddress>(mContext, 0, searchedAddressList) {

    private val layoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            // A new row is inflated only when no recycled view is given; a recycled row keeps its
            // earlier visibility, so every visibility below is set again on each call.
            convertView = layoutInflater.inflate(R.layout.list_item_map_search_list_item, null)
        }
        val choiceName = convertView!!.findViewById(R.id.choiceNameMultiSelect) as ZCCustomTextView
        if (searchedAddressList[position] != null) {
            choiceName.text = searchedAddressList[position].displayAddress
        }
        val recentSearchIcon = convertView.findViewById(R.id.recent_search_icon) as ZCCustomTextView

        if (isShowRecentSearchIcon) {
            recentSearchIcon.visibility = View.VISIBLE
        } else {
            recentSearchIcon.visibility = View.GONE
        }

        val selected = convertView.findViewById(R.id.tickImgchoiceNameMultiSelect) as RadioButton
        selected.visibility = View.GONE

        return convertView
    }

    /**
     * The adapter was built over searchedAddressList itself, so clearing and refilling it is
     * enough for the new items to show.
     */
    fun updateSearchedAddressList(list: List<SearchedAddress>?){
        searchedAddressList.clear()
        searchedAddressList.addAll(list!!)
        notifyDataSetChanged()
    }
}
