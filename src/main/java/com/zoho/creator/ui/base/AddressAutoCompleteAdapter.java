/*
 * Backs an auto-complete field with addresses looked up through a geocoder helper. For each typed
 * constraint, the Filter runs findAddress on its worker thread and records that constraint as the
 * latest search. publishResults swaps in the new list only if its constraint still equals that
 * latest text, so slower, stale lookups are dropped. getView shows each address and, when the icon
 * is enabled, an arrow that copies the address into the linked edit text.
 */
package com.zoho.creator.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AddressAutoCompleteAdapter extends BaseAdapter implements Filterable {
   private String currentSearchString = "";
   private List<SearchedAddress> addressList = new ArrayList();
   private boolean isDividerNeeded = false;
   private boolean isUseIconNeeded = false;
   private ZCCustomEditText locationText = null;
   private Context mContext;
   /**
    * Maximum number of geocoder results per query, passed through to findAddress. The constructor
    * replaces this default of 10.
    */
   private int mLimit = 10;

   public AddressAutoCompleteAdapter(Context context, int limit, boolean isDividerNeeded, ZCCustomEditText locationText) {
      this.mContext = context;
      this.mLimit = limit;
      this.isDividerNeeded = isDividerNeeded;
      this.locationText = locationText;
      // The only constructor always sets this to true, so every row shows the arrow.
      this.isUseIconNeeded = true;
   }

   public SearchedAddress getItem(int position) {
      return this.addressList.get(position);
   }

   public int getCount() {
      List list = this.addressList;
      int count;
      if (list != null) {
         count = list.size();
      } else {
         count = 0;
      }

      return count;
   }

   public Filter getFilter() {
      return new Filter() {
         protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null constraint leaves the results at count 0 with null values, and
            // currentSearchString is left unchanged.
            if (constraint != null) {
               AddressAutoCompleteAdapter.this.currentSearchString = constraint.toString();
               List found = AddressAutoCompleteAdapter.this.findAddress(AddressAutoCompleteAdapter.this.mContext, constraint.toString());
               results.values = found;
               results.count = found.size();
            }

            return results;
         }
         protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null) {
               // Only apply results that belong to the latest search text
               if (constraint != null && constraint.toString().equals(AddressAutoCompleteAdapter.this.currentSearchString)) {
                  // For example, typing "Ma" then "Main" sets currentSearchString to "Main". If
                  // the "Ma" lookup publishes later, its constraint fails the check and its list
                  // is discarded.
                  AddressAutoCompleteAdapter.this.addressList = (List)results.values;
                  AddressAutoCompleteAdapter.this.notifyDataSetChanged();
               }
            } else {
               AddressAutoCompleteAdapter.this.notifyDataSetInvalidated();
            }

         }
      };
   }

   public long getItemId(int position) {
      return (long)position;
   }

   public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are recycled, so a new row is inflated only when no convertView is supplied.
      if (convertView == null) {
         convertView = ((LayoutInflater)this.mContext.getSystemService("layout_inflater")).inflate(R.layout.address_autocomplete_list_item, parent, false);
      }

      LinearLayout arrowLayout = (LinearLayout)convertView.findViewById(R.id.autoCompleteselectArrowLay);
      TextView addressText = (TextView)convertView.findViewById(R.id.text1);
      addressText.setText(this.getItem(position).getDisplayAddress());
      // isDividerNeeded is fixed for the adapter's lifetime, so recycled rows never need the
      // divider hidden again.
      if (this.isDividerNeeded) {
         convertView.findViewById(R.id.listviewdivider).setVisibility(View.VISIBLE);
      }

      if (this.isUseIconNeeded) {
         arrowLayout.setVisibility(View.VISIBLE);
         arrowLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
               // Clearing the field first means it ends up holding only the chosen address, not
               // the typed text with the address appended.
               AddressAutoCompleteAdapter.this.locationText.setText("");
               AddressAutoCompleteAdapter.this.locationText.append(addressText.getText() + "");
            }
         });
      } else {
         arrowLayout.setVisibility(View.GONE);
      }

      return convertView;
   }

   private List<SearchedAddress> findAddress(Context context, String searchText) {
      // This is called from performFiltering on the filter's worker thread, so the geocoder lookup
      // can block without freezing the UI.
      return ZCBaseUtil.getSearchedAddressFromGeocoder(context, searchText, this.mLimit);
   }
}
