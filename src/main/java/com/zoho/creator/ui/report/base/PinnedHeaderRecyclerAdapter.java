package com.zoho.creator.ui.report.base;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.creator.customviews.customrecyclerview.BaseViewHolder;

import java.util.List;

/**
 * Flattened positions in group-by mode: per section one header, its items, then an optional
 * aggregate footer; after all sections come extra footer rows numbered from 9000.
 */
@SuppressLint("UseSparseArrays")
@Deprecated
public abstract class PinnedHeaderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>implements PinnedHeaderRecyclerView.PinnedHeaderAdapter {
    /**
     * -1 means not yet computed. Counts are cached and never reset here, so after data changes
     * totalCount must be set back to -1 for recounts.
     */
    public int totalCount=-1;
    private int sectionCount = -1;
    /**
     * Section caches are filled lazily and cleared whenever totalCount is recomputed.
     */
    private SparseArray<Integer> sectionCountCache = new SparseArray<>();
    private SparseArray<Integer> sectionPositionCache = new SparseArray<>();
    private SparseArray<Integer> sectionCache = new SparseArray<>();
    private SparseArray<RecyclerView.ViewHolder> headerViewCache = new SparseArray<>();
    private List<BaseViewHolder> footerViewHolders;

    //should be implemented
    public abstract int getNonGroupByItemCount();
    /**
     * Returns the number of sections in the list.
     *
     * @return The number of sections.
     */
    public abstract int getNumberOfSections();

    /**
     * Returns the number of items in the given section.
     *
     * @param section The section index
     * @return The number of items in the section.
     */
    public abstract int getNumberOfItemsInSection(int section);

    public int getSectionHeaderViewType(int section) {
        return 1;
    }


    /**
     * method to get ViewHolder to store section header views
     * @param parent
     * @param viewType
     * @return RecyclerView.ViewHolder
     */
       public abstract RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType);
    /**
     * method to get ViewHolder to store report view items
     * @param parent
     * @param viewType
     * @return RecyclerView.ViewHolder
     */
    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    /**
     * method to get ViewHolder to store the aggregate data footer of a section
     * @param parent
     * @param viewType
     * @return RecyclerView.ViewHolder
     */
    public abstract RecyclerView.ViewHolder onCreateAggregatedataFooterViewHolder(ViewGroup parent, int viewType);

    /**
     * Called when the ViewHolder for a section header needs to be bound to the data.
     * @param holder The ViewHolder which should be updated
     * @param position The index of the section
     */
    public abstract void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder, final int position);

    /**
     * Called when the ViewHolder for an item needs to be bound to the data.
     * @param holder The ViewHolder which should be updated
     * @param position The position of the item within the adapter's data set
     */
    public abstract void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position, int section, int posInSection);

    /**
     * Called when the ViewHolder for an item needs to be bound to the data.
     * @param holder The ViewHolder which should be updated
     * @param position The position of the item within the adapter's data set
     */
    public abstract void onBindNonGroupByItemViewHolder(final RecyclerView.ViewHolder holder, final int position);

    /**
     * Called when the ViewHolder for footer item needs to be bound to the data.
     * @param holder The ViewHolder which should be updated
     */
    public abstract void onBindFooterViewHolder(final RecyclerView.ViewHolder holder);

    /**
     * Called when the ViewHolder for the aggregate data footer of a section needs to be bound to the data.
     * @param holder The ViewHolder which should be updated
     * @param section The index of the section
     */
    public abstract void onBindAggregatedataFooterViewHolder(final RecyclerView.ViewHolder holder, int section);

    public abstract boolean isAggregateDataSectionFooterEnabled();

    @Override
    public final int getItemCount() {
        if(isGroupByFlow()) {
            if (totalCount < 0) {
                sectionCount = -1;
                sectionCountCache.clear();
                sectionPositionCache.clear();
                sectionCache.clear();
                int numberOfSections = getNumberOfSections();
                int mTotalCount = 0;
                for (int i = 0; i < numberOfSections; i++) {
                    // +1 for the section header. E.g. sections of 3 and 2 items with footers:
                    // (3+1)+(2+1)+2 = 9.
                    mTotalCount += getNumberOfItemsInSection(i) + 1;
                }
                // one aggregate data footer per section
                if(isAggregateDataSectionFooterEnabled()){
                    mTotalCount += numberOfSections;
                }
                totalCount = mTotalCount;
            }
        }
        else{
            if(totalCount < 0){
                totalCount = getNonGroupByItemCount();
            }
        }
        int footersCount = getFootersCount();
        return totalCount + footersCount;
    }

    @Override
    public final int getItemViewType(int position) {
        // Makes sure totalCount is filled before positions are compared with it.
        getItemCount();
        if(isGroupByFlow()) {
            if (isHeader(position)) {
                return 1;
            }
            if(isAggregateDataSectionFooterEnabled()) {
                // An item is the section footer when the next row is a header or it is the last
                // non-footer row, e.g. rows 0..8 above give footers at 4 and 8.
                if ((position != (this.totalCount - 1) && this.isHeader(position + 1)) || (position == (this.totalCount - 1))) {
                    return 4;
                }
            }
            if (position < this.totalCount) {
                return 2;
            }
            // Each extra footer gets its own view type, e.g. first extra footer is 9000, so
            // onCreateViewHolder can return the matching stored holder.
            return 9000 + (position - this.totalCount);
        }
        else{
            if(position < this.totalCount){
                return 2;
            }
            return 9000 + (position - this.totalCount);
        }
    }

    /**
     * Walks section starts: header at 0, next at items+1, where items already include the
     * aggregate footer. Linear in section count per call.
     */
    public boolean isHeader(int position) {
        int i = 0;
        int n = getInternalSectionCount();
        int itemCounter = 0;
        while (i < n) {
            if (itemCounter == position) {
                return true;
            } else if (itemCounter > position) {
                return false;
            }
            // Cached count includes the aggregate footer when enabled, so header offsets agree
            // with getItemCount.
            itemCounter += getInternalItemCountInSection(i) + 1;
            i++;
        }
        return false;
    }

    private int getInternalItemCountInSection(int section) {
        Integer sectionCount = sectionCountCache.get(section);
        if (sectionCount != null) {
            return sectionCount;
        } else {
            sectionCount = getNumberOfItemsInSection(section);
            if(isAggregateDataSectionFooterEnabled()){
                sectionCount += 1;
            }
            sectionCountCache.put(section, sectionCount);
            return sectionCount;
        }
    }

    private int getInternalSectionCount() {
        if (sectionCount < 0) {
            sectionCount = getNumberOfSections();
        }
        return sectionCount;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int cellType = getItemViewType(position);
        if(isGroupByFlow()) {
            if (cellType == 1) {
                onBindHeaderViewHolder(holder, getSectionIndexForPosition(position)); //for bind all header types
            } else if (cellType == 2) {
                onBindItemViewHolder(holder, position, getSectionIndexForPosition(position), getPositionOfItemInSection(position));
            } else if (cellType == 4) {
                onBindAggregatedataFooterViewHolder(holder, getSectionIndexForPosition(position));
            } else if (cellType >= 9000) {
                // Extra footer holders are pre-built by the owner, so binding is only attempted
                // for a non-null holder.
                if (holder != null) {
                    onBindFooterViewHolder(holder);
                }
            }
        }
        else{
            if(cellType == 2){
                onBindNonGroupByItemViewHolder(holder, position);
            }
            else if(cellType >= 9000){
                if(holder != null){
                    onBindFooterViewHolder(holder);
                }
            }
        }
    }

    /**
    * Returns the position in the given section for the given adapter
    * position.
    *
    * @param position The adapter position
    * @return The corresponding position in the section.
    */
    public int getPositionOfItemInSection(int position) {
        Integer positionInSection = sectionPositionCache.get(position);
        if (positionInSection != null) {
            return positionInSection;
        }

        int sum = 0;
        int i = 0;
        int n = getInternalSectionCount();
        while (i < n) {
            int sectionCount = getInternalItemCountInSection(i);
            if (position >= sum && position < sum + sectionCount + 1) {
                // Header maps to -1 and the first item to 0; with the earlier example row 6 gives
                // 6 - 4 - 1 = 1.
                positionInSection = position - sum - 1;
                sectionPositionCache.put(position, positionInSection);
                return positionInSection;
            }

            i++;
            sum += (sectionCount + 1);
        }
        // Positions past the last section, such as extra footers, fall back to 0, the same as the
        // first item.
        return 0;
    }
    public int getTotalCount(){
        return this.totalCount;
    }
    public RecyclerView.ViewHolder getSectionHeaderViewHolder(int section, ViewGroup parent){
        // The section argument is ignored; header holders are always created with view type 1.
        return onCreateHeaderViewHolder(parent,1);
    }
    /**
     * Returns the section index for the given adapter position.
     *
     * @param position The adapter absolute position.
     * @return The index of the section within the adapter.
     */
    public int getSectionIndexForPosition(int position) {

        Integer sectionIndex = sectionCache.get(position);
        if (sectionIndex != null) {
            return sectionIndex;
        }

        int sum = 0;
        int i = 0;
        int n = getInternalSectionCount();
        while (i < n) {
            int sectionCount = getInternalItemCountInSection(i);
            if (position >= sum && position < sum + sectionCount + 1) {
                sectionCache.put(position, Integer.valueOf(i));
                return i;
            }
            i++;
            sum += (sectionCount + 1);
        }
        // Out-of-range positions report section 0.
        return 0;
    }
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        if(isGroupByFlow()) {
            if (viewType == 1) {
                return onCreateHeaderViewHolder(parent, viewType); //for all header types to be created
            } else if (viewType == 2) {
                return onCreateItemViewHolder(parent, viewType);
            } else if (viewType == 4) {
                return onCreateAggregatedataFooterViewHolder(parent, viewType);
            } else if (viewType >= 9000) {
                return getFooterViewHolder(parent, viewType);
            }
        }
        else{
            if(viewType == 2){
                return onCreateItemViewHolder(parent, viewType);
            }
            else if (viewType >= 9000) {
                return getFooterViewHolder(parent, viewType);
            }
        }
        // Unknown view types return null, which RecyclerView does not accept as a holder.
        return null;
    }

    private RecyclerView.ViewHolder getFooterViewHolder(ViewGroup parent, final int viewType) {
        if(viewType < 9000){
            return null;
        }
        int footerPosition = viewType - 9000;
        int footerSize = this.getFootersCount();
        if(footerPosition >= 0 && footerPosition < footerSize){
            // Returns the same stored holder each time, so each extra footer type has a single
            // shared view.
            return footerViewHolders.get(footerPosition);
        }
        return null;
    }

    public int getFootersCount() {
        if(footerViewHolders != null) {
            return footerViewHolders.size();
        }
        return 0;
    }
}
