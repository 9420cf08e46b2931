/*
 * Shows each string of a list as one row of a ListView. getView inflates the row layout only when
 * no recycled view is offered, and keeps the row's text view in a ViewHolder stored as the view's
 * tag. Later calls only set the text for the requested position.
 */
package com.zoho.creator.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zoho.bookings.a.R;
import com.zoho.creator.ui.base.ZCCustomTextView;

import java.util.ArrayList;
import java.util.List;

public class AppSettingsAdapter extends ArrayAdapter<String> {

	private List<String> settingsList = new ArrayList<String>();
	private LayoutInflater lInflater = null;
	
	public AppSettingsAdapter(Context context, List<String> settingsList) {
		// Resource id 0 is passed because getView is overridden and never uses a layout from the
		// base class.
		super(context, 0, settingsList);
		this.settingsList = settingsList;
		lInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup container) {
		ViewHolder viewHolder;

		if (view == null) {

			view = lInflater.inflate(R.layout.app_settings_layout_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tView = (ZCCustomTextView) view.findViewById(R.id.settings_item);

			view.setTag(viewHolder);

		} else {
			// Every recycled view was built in the branch above, so its tag always holds a
			// ViewHolder.
			viewHolder = (ViewHolder) view.getTag();

		}
		viewHolder.tView.setText(settingsList.get(position));
		
		return view;
	}
	
	 private class ViewHolder {
		 ZCCustomTextView tView;
	 }
}
