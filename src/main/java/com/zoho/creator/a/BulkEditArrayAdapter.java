/*
 * Shows each bulk-editable field as a row with a checkbox, and records which rows are checked in a
 * boolean array parallel to the field list. The activity calls toggleChecked on each tap and reads
 * getSelectedFieldSize to enable its Done button. Before the form opens, the activity calls
 * setSelectedFields, which adds checked fields to the current form's bulk-edit list and removes
 * unchecked ones. The form is captured once, when the adapter is created. An external field brings
 * along a companion field whose name ends in _ID.
 */
package com.zoho.creator.a;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zoho.bookings.a.R;
import com.zoho.creator.framework.model.ZCTheme;
import com.zoho.creator.framework.model.components.form.ZCField;
import com.zoho.creator.framework.model.components.form.ZCFieldType;
import com.zoho.creator.framework.model.components.form.ZCForm;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.ZCCustomTextStyle;
import com.zoho.creator.ui.base.ZCCustomTextView;

import java.util.List;

public class BulkEditArrayAdapter extends ArrayAdapter<ZCField> {
	private List<ZCField> zcFields = null;
    /**
     * Holds one flag per field, sized at construction; the list must not change length afterward,
     * or the indexes stop lining up.
     */
    private boolean[] selectedItem = null;
    private Context context=null;
    private ZCForm zcForm=ZOHOCreator.INSTANCE.getCurrentForm();
	private float deviceScale=1;
	private LayoutInflater vi;
	/**
	 * True when the theme puts the checkbox on the right (position 2); otherwise getView moves it
	 * to the left.
	 */
	private boolean isChkBoxPositionRight;

	private static class ViewHolder {
		ZCCustomTextView text;
		CheckBox checkBox;
	}

	private ViewHolder holder;

	public BulkEditArrayAdapter(Context context, List<ZCField> zcFields) {
		super(context, 0, zcFields);
		this.context= context;
        this.zcFields = zcFields;
        this.selectedItem = new boolean[zcFields.size()];
        this.zcFields = zcFields;
        for (int i = 0; i < zcFields.size(); i++) {
        	selectedItem[i] = false;
        }
        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		deviceScale = context.getResources().getDisplayMetrics().density;
		initializeVariableForNewLayout();
    }

	/**
	 * notifyDataSetChanged redraws the rows so each checkbox reflects the new flag.
	 */
	public void toggleChecked(int position) {
		if (selectedItem[position]) {
			selectedItem[position] = false;
		} else {
			selectedItem[position] = true;
		}
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ZCField zcFields = this.zcFields.get(position);
		View row = convertView;
        if(row == null) {
			row = vi.inflate(R.layout.list_choice_item_adapter, null);
			holder = new ViewHolder();
			holder.text = (ZCCustomTextView) row.findViewById(R.id.textview);
			holder.checkBox = (CheckBox) row.findViewById(R.id.list_choice_item_adapter_checkbox);
			holder.text.setTextStyle(ZCCustomTextStyle.NORMAL);
			holder.text.setTextColor(ContextCompat.getColor(context, R.color.bulk_edit_screen_text_color));
			// The layout's default placement is kept when the checkbox belongs on the right.
			// Otherwise the text goes to the right of the checkbox, and the checkbox is pinned to
			// the left or start edge. This runs only for newly inflated rows, whose adjusted
			// parameters stay with them when rows are recycled.
			if (!isChkBoxPositionRight) {
				RelativeLayout.LayoutParams textViewParams = (RelativeLayout.LayoutParams) holder.text.getLayoutParams();
				textViewParams.addRule(RelativeLayout.RIGHT_OF, holder.checkBox.getId());
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
					textViewParams.addRule(RelativeLayout.END_OF, holder.checkBox.getId());
				}
				// Each dp value becomes pixels as (int)(dp * density + 0.5f). At density 1.5, the
				// 7 dp start padding is (int)11.0 = 11 px and the 15 dp margin is (int)23.0 = 23
				// px.
				holder.text.setPaddingRelative((int) (7 * deviceScale + 0.5f), (int) (4 * deviceScale + 0.5f), (int) (12 * deviceScale + 0.5f), (int) (4 * deviceScale + 0.5f));
				RelativeLayout.LayoutParams chkBoxparams = (RelativeLayout.LayoutParams) holder.checkBox.getLayoutParams();
				// A value of 0 removes the right alignment rule (and below, the end rule), so only
				// the left or start rule holds.
				chkBoxparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				chkBoxparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
					chkBoxparams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
					chkBoxparams.addRule(RelativeLayout.ALIGN_PARENT_START);
				}
				chkBoxparams.setMargins((int) (15 * deviceScale + 0.5f), (int) (10 * deviceScale + 0.5f), (int) (10 * deviceScale + 0.5f), (int) (10 * deviceScale + 0.5f));
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
					chkBoxparams.setMarginStart((int) (15 * deviceScale + 0.5f));
					chkBoxparams.setMarginEnd((int) (10 * deviceScale + 0.5f));
				}
			}
			row.setTag(holder);
            
        } else {
            holder =  (ViewHolder) row.getTag();
        }
        
        holder.checkBox = (CheckBox) row.findViewById(R.id.list_choice_item_adapter_checkbox);
        if (holder.text!=null) {
        	holder.text.setText(zcFields.getDisplayName());
        }
        
        // Every bind sets the checkbox from the flag, so a recycled row never keeps another
        // field's check state.
        Boolean status = selectedItem[position];
        if (status) {
        	holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
        
        return row;
	}

	public int getSelectedFieldSize(){
		int selectedfieldCount=0;
		// Counts the checked flags; 0 means nothing is selected.
		for (int i = 0; i < selectedItem.length; i++) {
			if (selectedItem[i]) {
				selectedfieldCount=selectedfieldCount+1;
			}
		}
		return selectedfieldCount;
	}
	
	public void setSelectedFields(){
		 for (int i = 0; i < selectedItem.length; i++) {
			 if (selectedItem[i]) {
				// For an external field, the form field whose name adds the suffix _ID is added
				// first; for example, a field named Customer brings Customer_ID. The search covers
				// all form fields and stops at the first match.
				if (zcFields.get(i).getType().equals(ZCFieldType.EXTERNAL_FIELD)) {
					 String fieldName=zcFields.get(i).getFieldName()+"_ID";
					 List<ZCField> formFields=zcForm.getFields();
					 for (int j = 0; j < formFields.size(); j++) {
						ZCField field=formFields.get(j);
						if (field.getFieldName().equals(fieldName)) {
							zcForm.addBulkEditField(field);
							break;
						}
					}
				 }
				 zcForm.addBulkEditField(zcFields.get(i));
			}else {
				// An unchecked field is removed only if that same object is in the bulk-edit list,
				// compared by reference. For an external field, its _ID companion is removed from
				// that list too.
				for (int j = 0; j < zcForm.getBulkEditFields().size(); j++) {
					if (zcForm.getBulkEditFields().get(j)==(zcFields.get(i))) {
						ZCField field=zcForm.getBulkEditFields().get(j);
						if (field.getType().equals(ZCFieldType.EXTERNAL_FIELD)) {
							String fieldName=field.getFieldName()+"_ID";
							List<ZCField> formFields=zcForm.getBulkEditFields();
							for (int k = 0; k < formFields.size(); k++) {
								ZCField formField=formFields.get(k);
								if (formField.getFieldName().equals(fieldName)) {
									zcForm.removeBulkEditField(formField);
									break;
								}
							}
						}
						zcForm.removeBulkEditField(zcForm.getBulkEditFields().get(j));
					}
				}
				
			}
		}
   }

	private void initializeVariableForNewLayout() {
		if (ZCTheme.INSTANCE.getFilterGroupScreenCheckBoxPosition() == 2) {
			isChkBoxPositionRight = true;
		} else {
			isChkBoxPositionRight = false;
		}
	}
}
