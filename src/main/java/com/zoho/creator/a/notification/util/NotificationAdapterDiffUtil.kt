/*
 * Lets RecyclerView's DiffUtil compare two versions of a sectioned notification list, each given
 * as ordered header keys, a map from key to notifications, and a footer flag. At construction each
 * version is flattened into section records holding the header's start position and item count.
 * List sizes and position lookups are read from these records. A header slot yields its Int key,
 * an item slot yields its ZCNotification, and the slot after the last item yields "Footer" when a
 * footer exists. Notifications count as unchanged when their rfId matches.
 */
package com.zoho.creator.a.notification.util

import androidx.recyclerview.widget.DiffUtil
import com.zoho.creator.customviews.customrecyclerview.AbstractSectionBaseAdapter
import com.zoho.creator.framework.model.notification.ZCNotification

class NotificationAdapterDiffUtil(private val oldHeaderList:List<Int>,private val oldDataMap:Map<Int,List<ZCNotification>>,private val isFooterExistsInOldDataSet:Boolean,private val newHeaderList:List<Int>,private val newDataMap:Map<Int,List<ZCNotification>>,private val isFooterExistsInNewDataSet:Boolean):DiffUtil.Callback() {

    private val oldItemInfo = constructItemInfo(oldHeaderList,oldDataMap)
    private val newItemInfo = constructItemInfo(newHeaderList,newDataMap)

    companion object{
        // Every header key must have a list in the map, or the !! throws. Each section takes one
        // header slot plus its items, so with key 5 (two items) and key 7 (one item), key 5 starts
        // at 0 and key 7 at 3.
        private fun constructItemInfo(dataList:List<Int>,dataMap:Map<Int,List<ZCNotification>>):List<AbstractSectionBaseAdapter.SectionDetail>{
            val sectionInfo = ArrayList<AbstractSectionBaseAdapter.SectionDetail>()
            var adapterPosition = 0
            dataList.forEachIndexed { index, sectionNumber ->
                val notificationList = dataMap[sectionNumber]
                sectionInfo.add(AbstractSectionBaseAdapter.SectionDetail(dataList[index], notificationList!!.size, adapterPosition))
                adapterPosition+=notificationList.size+1
            }
            return sectionInfo
        }

        // Sections are walked in order, so the first section whose range reaches the position owns
        // it. In the example, position 4 falls in key 7 and is item 0 (4-3-1).
        private fun getItem(dataList:List<Int>,dataMap:Map<Int,List<ZCNotification>>,itemInfo:List<AbstractSectionBaseAdapter.SectionDetail>,doesFooterExists:Boolean,position:Int):Any?{
            for (section in itemInfo) {
                if (section.adapterPosition == position) {
                    return section.sectionNumber
                } else if (position <= section.adapterPosition + section.itemCount) {
                    val itemPosition = position-section.adapterPosition-1
                    return dataMap[section.sectionNumber]!![itemPosition]
                }
            }

            // A position past every section is the footer only if a footer exists and the position
            // sits right after the last item, which is position 5 in the example. Any other
            // position yields null.
            if(!itemInfo.isEmpty()&&doesFooterExists){
                val lastItem = itemInfo.last()
                if(position==lastItem.adapterPosition+lastItem.itemCount+1){
                    return "Footer"
                }
            }

            return null
        }
    }

    override fun getOldListSize(): Int {
        if(oldItemInfo.isEmpty()){
            return 0
        }else{
            val lastItem = oldItemInfo.last()
            // The last section's header and items end the list. The example gives 3+1+1, plus 1
            // for a footer, so 6.
            return lastItem.adapterPosition+1+lastItem.itemCount + (if(isFooterExistsInOldDataSet) 1 else 0)
        }
    }

    override fun getNewListSize(): Int {
        if(newItemInfo.isEmpty()){
            return 0
        }else{
            val lastItem = newItemInfo.last()
            return lastItem.adapterPosition+1+lastItem.itemCount + (if(isFooterExistsInNewDataSet) 1 else 0)
        }
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = getItem(oldHeaderList,oldDataMap,oldItemInfo,isFooterExistsInOldDataSet,oldItemPosition)
        val newItem = getItem(newHeaderList,newDataMap,newItemInfo,isFooterExistsInNewDataSet,newItemPosition)

        // A null old item, meaning an out-of-range position, never matches, even against a null
        // new item.
        if(oldItem==null){
            return false
        }

        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = getItem(oldHeaderList,oldDataMap,oldItemInfo,isFooterExistsInOldDataSet,oldItemPosition)
        val newItem = getItem(newHeaderList, newDataMap, newItemInfo, isFooterExistsInNewDataSet, newItemPosition)

        // Items of different kinds, such as a header against a notification, never count as having
        // the same contents.
        if(oldItem is Int && newItem is Int){
            return oldItem==newItem
        }else if(oldItem is ZCNotification && newItem is ZCNotification){
            return oldItem.rfId == newItem.rfId
        }else if(oldItem is String && newItem is String){
            return oldItem == newItem
        }
        return false
    }
}
