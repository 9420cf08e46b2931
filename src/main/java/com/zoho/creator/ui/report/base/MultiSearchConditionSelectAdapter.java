/*
 * Backs a single-choice list of search condition strings and tracks which one is selected in a
 * position-to-boolean map. The constructor seeds the map from the condition in use, or from the
 * first entry when there is none. toggleChecked moves the selection and getCheckedItem reads it
 * back. getView renders each row in one of two ways: as a text-plus-checkbox row whose checkbox
 * side follows the theme, or, in multi-value mode, as a radio-button row held in a view holder.
 * Both kinds of row read the same map to set their checked state.
 */
package com.zoho.creator.ui.report.base;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zoho.creator.framework.model.ZCTheme;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCCustomTextView;

import java.util.HashMap;
import java.util.List;

public class MultiSearchConditionSelectAdapter extends ArrayAdapter<String> {
   
   private Context context;
   private List<String> searchConditions;
   /**
    * Keyed by list position; the constructor puts an entry for each position in the list, true for
    * selected and false otherwise.
    */
   private HashMap<Integer, Boolean> checked = new HashMap<Integer, Boolean>();
   private LayoutInflater vi;
   /**
    * Fixed at construction from the list size, so later changes to the list are not reflected in
    * getCount.
    */
   private int count;
   /**
    * Screen density used to convert dp to pixels in getView; it stays 1 only until the constructor
    * reads the real value.
    */
   private float deviceScale = 1;
   private boolean isMultiValueSearch = false;
   private boolean isChkBoxPositionRight;

   public MultiSearchConditionSelectAdapter(Context context, List<String> searchOrder,String SearchConditionInUse) {
       super(context, 0, searchOrder);
       this.context = context;
       this.searchConditions = searchOrder;
       vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       count = searchOrder.size();

       // Marks every position whose string equals the condition in use; if no string matches,
       // nothing starts selected.
       if(SearchConditionInUse != null){
           for (int i = 0; i < searchOrder.size(); i++) {
               if(searchOrder.get(i).equals(SearchConditionInUse)){  
                   checked.put(i, true);
               }
               else{
                   checked.put(i, false);
               }   
           }
       }    
       else{    //no condition in use, so the first one is selected
           // With no condition in use, position 0 starts selected and every later position starts
           // unselected.
           checked.put(0 ,true);
           for (int i = 1; i < searchOrder.size(); i++) {
               checked.put(i, false);
           }         
       }
       deviceScale = context.getResources().getDisplayMetrics().density;
       initializeVariableForNewLayout();
   }
      
   public MultiSearchConditionSelectAdapter(Context context, List<String> searchOrder,String SearchConditionInUse, boolean isMultiValueSearch){
	   // The flag is assigned after the delegated constructor has run, which works because only
	   // getView reads it.
	   this(context, searchOrder, SearchConditionInUse);
	   this.isMultiValueSearch = isMultiValueSearch;
   }

   /**
    * Clearing every entry first means the following check always reads false. The call therefore
    * leaves exactly the given position selected and refreshes the list; it never unselects a
    * position.
    */
   public void toggleChecked(int position) {
       for (int i = 0; i < checked.size(); i++) {
           checked.put(i, false);
       }
       if(checked.get(position))
           checked.put(position,false);
       else
           checked.put(position,true);
       
       notifyDataSetChanged();
   }
   
   public boolean isValueSelected(int position){
	   return checked.get(position);
   }

   /**
    * Returns the string at the first selected position, or null when none is selected; the list is
    * refreshed in both cases.
    */
   public String getCheckedItem() {
       for (int i = 0; i < checked.size(); i++) {
           if(checked.get(i)){
               notifyDataSetChanged();
               return searchConditions.get(i);
           }
       }    
       notifyDataSetChanged();
     return null;
   }

   @Override
   public int getCount() {
        return count;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      
      // Checkbox row layout; the else branch uses the radio-button layout for multi-value search.
      if(!isMultiValueSearch){
	      if (convertView == null) {
	         convertView =  vi.inflate(R.layout.multi_search_select, null);
	         TextView textView = (TextView)convertView.findViewById(R.id.multi_search_field_select);  
	         CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.multi_search_checkbox);   
	         checkBox.setBackgroundColor(Color.TRANSPARENT);
	         // These layout tweaks run only when a row is first inflated, so a recycled row keeps
	         // them. With the checkbox on the left, the text is placed to its right and the
	         // checkbox's right alignment is cleared.
	         if(!isChkBoxPositionRight){
	             RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textView.getLayoutParams();          
	             params.addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
	  
	             // dp values are rounded to pixels by adding 0.5 before truncating. For example,
	             // 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, so 26 px.
	             textView.setPadding((int) (10 * deviceScale + 0.5f),(int) (10 * deviceScale + 0.5f), (int) (10 * deviceScale + 0.5f), (int) (10 * deviceScale + 0.5f));          
	 
	             params = (RelativeLayout.LayoutParams)checkBox.getLayoutParams();
	             params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	             params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
	             params.setMargins((int) (8 * deviceScale + 0.5f), 0, (int) (8 * deviceScale + 0.5f) ,0);    
	         }   
	      }
	  
	      TextView textView = (TextView)convertView.findViewById(R.id.multi_search_field_select);  
	      CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.multi_search_checkbox);
	      if(textView != null){
	          textView.setText(searchConditions.get(position));
	      }
	      // Set on every bind, because a recycled row may still show another position's state.
	      if(checked.get(position)){
	          checkBox.setChecked(true);
	      }
	      else{
	          checkBox.setChecked(false);
	      } 
      }else{
    	  MultiSearchConditionListViewHolder listViewHolder;
    	  if (convertView == null) {
    		  convertView = vi.inflate(R.layout.choice_item_layout, parent, false);
   	         	// The holder is stored as the view tag so later binds of a recycled row skip
   	         	// findViewById.
   	         	listViewHolder = new MultiSearchConditionListViewHolder(convertView);
   	         	LinearLayout.LayoutParams radioLayoutParams = (LinearLayout.LayoutParams) listViewHolder.radioButton.getLayoutParams();
   	         	radioLayoutParams.setMargins(ZCBaseUtil.dp2px(15, context), 0, 0 ,0);
   	         	listViewHolder.conditionTextView.setPadding(ZCBaseUtil.dp2px(20, context), ZCBaseUtil.dp2px(15, context), ZCBaseUtil.dp2px(10, context), ZCBaseUtil.dp2px(15, context));
   	         	listViewHolder.radioButton.setVisibility(View.VISIBLE);
   	         	listViewHolder.radioButton.setBackgroundColor(Color.TRANSPARENT);
   	         	listViewHolder.conditionTextView.setTextColor(ContextCompat.getColor(context, R.color.multi_search_condition_dialog_condition_text_color));
		        convertView.setTag(listViewHolder);
      	  }else{
				listViewHolder = (MultiSearchConditionListViewHolder) convertView.getTag();
		  }
    	  listViewHolder.conditionTextView.setText(searchConditions.get(position));
    	  if(checked.get(position)){
              listViewHolder.radioButton.setChecked(true);
          }
          else{
        	  listViewHolder.radioButton.setChecked(false);
          }
      }
      return convertView;
   }
   
   private void initializeVariableForNewLayout() {		
		// A theme value of 2 puts the checkbox on the right and any other value puts it on the
		// left; it is read once, at construction.
		if(ZCTheme.INSTANCE.getFilterGroupScreenCheckBoxPosition() == 2){
			isChkBoxPositionRight = true;
		}
		else{
			isChkBoxPositionRight = false;
		}		
	}
   
   public static class MultiSearchConditionListViewHolder {

	    ZCCustomTextView conditionTextView = null;
	    RadioButton radioButton = null;

       public MultiSearchConditionListViewHolder(View view) {
    	   conditionTextView = (ZCCustomTextView) view.findViewById(R.id.recText);
		   radioButton = (RadioButton) view.findViewById(R.id.radioButton);
		   CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);		  
       }
   }

}
