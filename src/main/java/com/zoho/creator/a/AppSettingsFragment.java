/*
 * Builds the application settings screen from the current application and the launching intent.
 * The list of labels shows language selection when the translation type is "3" and connection
 * authorization when the application references connections. When neither applies, it shows a push
 * notification label alone. AppSettingsAdapter binds the list, and clicks are routed by comparing
 * the row's label text with the localized strings. A result with request code 1 stores a filtered
 * copy of the current sections under a shared key.
 */
package com.zoho.creator.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zoho.bookings.a.R;
import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.ZCSection;
import com.zoho.creator.framework.model.ZCTranslation;
import com.zoho.creator.framework.user.ZOHOUser;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCBaseUtilKt;

import java.util.ArrayList;
import java.util.List;

public class AppSettingsFragment extends Fragment{
	

	private View fragmentView = null;
	private AppCompatActivity mActivity;
	private ZCTranslation zcTranslation;
	List<String> appSettingsList = new ArrayList<String>();
	private ZCApplication currentApplication;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.appsettings_layout, null);
		currentApplication = ZOHOCreator.INSTANCE.getCurrentApplication();
		mActivity = (AppCompatActivity) getActivity();
		// Both early returns leave an empty layout, so the steps below can rely on a non-null
		// application.
		if (ZCBaseUtil.startAppFromSplashIfAppKilled(getActivity())) {
			return fragmentView;
		}
		if(currentApplication == null){
			return fragmentView;
		}
	
		currentApplication.getThemeColor(); 
	
		ZOHOUser currentUser = (ZOHOUser) mActivity.getIntent().getParcelableExtra("ZOHOUSER");
		
		ListView appSettingsListView = (ListView) fragmentView.findViewById(R.id.app_settings_list_view);
		int zcSectionIndex = mActivity.getIntent().getExtras().getInt("GROUPPOSITION", 0);
		boolean isFromAppListActivity = mActivity.getIntent().getBooleanExtra("ISFROMAPPLISTACTIVITY", false);
		zcTranslation = currentApplication.getTranslation();
		// The list is a field that outlives the view, so without clearing it each new view would
		// repeat the labels.
		appSettingsList.clear();
		if(zcTranslation != null){
		
			if(zcTranslation.getTranslationType().equals("3")){
				appSettingsList.add(getResources().getString(R.string.sectionsettings_label_selectlanguage));
			}
		}
		if(currentApplication.isConnectionReferenced()){
			appSettingsList.add(mActivity.getString(R.string.connections_label_authorizeconnections));
		}
		// With no label added above, the list falls back to a single entry so it is never empty.
		if(appSettingsList.size() == 0){
			appSettingsList.add(getString(R.string.sectionsettings_label_pushnotification));
		}
		
		AppSettingsAdapter appSettingsAdapter = new AppSettingsAdapter(mActivity, appSettingsList);
		appSettingsListView.setAdapter(appSettingsAdapter);
		
		appSettingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long index) {
				// Rows are matched by text, not by position, so the order in which labels were
				// added does not matter here.
				if(appSettingsList.get(position).equalsIgnoreCase(getResources().getString(R.string.sectionsettings_label_selectlanguage))){
					List<String> languageList = ZOHOCreator.INSTANCE.getCurrentApplication().getTranslation().getLanguagesList();
					// "def" is inserted at the front only if absent, so a second click does not
					// add it again.
					if (languageList != null && !languageList.contains("def")) {
						languageList.add(0, "def");
					}
					MobileUtil.showLanguageDialog(mActivity, languageList);
				}
				else if(appSettingsList.get(position).equalsIgnoreCase(getResources().getString(R.string.connections_label_authorizeconnections))){
					ZCBaseUtilKt.INSTANCE.showConnectionsInApplication(mActivity, ZOHOCreator.INSTANCE.getCurrentApplication());
				}
				
			}
		});
		
		
		return fragmentView;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case 1:{
				if(ZOHOCreator.INSTANCE.getCurrentSectionList() != null){
					// The copy lets hidden or empty sections be removed without changing the
					// shared section list.
					List<ZCSection>  list = new ArrayList<ZCSection>(ZOHOCreator.INSTANCE.getCurrentSectionList());
					for (int i = 0; i < list.size(); i++) {
						if(list.get(i).isHidden() || list.get(i).getComponents().size() == 0){
							list.remove(i);
							// Stepping back rechecks the element that shifted into index i:
							// removing index 2 of 5 moves the old index 3 to index 2.
							i--;
						}
					}
					ZCBaseUtil.setUserObject("COMPONENTSELECTFORPUSHNOTIFICATION_ZCSECTIONS", list);
				}
			}
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
