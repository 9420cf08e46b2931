/*
 * Backs a single-choice list of components for app shortcuts. Each row shows a component name with
 * a radio button that is checked only for the selected component, and toggle changes the selection
 * and redraws the list.
 */
package com.zoho.creator.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.zoho.bookings.a.R;
import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.ui.base.ZCCustomTextView;

import java.util.List;

public class AdapterForChooseComponentForAppShortcuts extends ArrayAdapter<ZCComponent> {

    private List<ZCComponent> zcComponentList;
    private ZCComponent selectedComponent;
    private LayoutInflater inflater;

    public AdapterForChooseComponentForAppShortcuts(Context context, List<ZCComponent> zcComponentList, ZCComponent selectedComponent) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0,zcComponentList);
        this.zcComponentList = zcComponentList;
        this.selectedComponent = selectedComponent;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Takes the component at the given list position as the new selection; the redraw clears the
     * old radio button and checks the new one.
     */
    public void toggle(int position) {
        selectedComponent = zcComponentList.get(position);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ZCCustomTextView textView;
        RadioButton radioButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A recycled row already carries its ViewHolder in its tag, so view lookups happen only
        // when a row is first inflated.
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.layout_for_choose_component_for_app_shortcut_list_item,null, false);
            viewHolder.textView = (ZCCustomTextView)convertView.findViewById(R.id.choose_component_list_item_TextView);
            viewHolder.radioButton = (RadioButton)convertView.findViewById(R.id.choose_component_list_item_RadioButton);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        ZCComponent zcComponent = zcComponentList.get(position);
        viewHolder.textView.setText(zcComponent.getComponentName());

        // Matching uses equals, and with no selection every radio button is unchecked; both
        // branches set the state, so a reused row never keeps an old check.
        if(selectedComponent != null && selectedComponent.equals(zcComponent)){
            viewHolder.radioButton.setChecked(true);
        }
        else {
            viewHolder.radioButton.setChecked(false);
        }
        return convertView;

    }

    public ZCComponent getSelectedComponent(){
        return selectedComponent;
    }
}
