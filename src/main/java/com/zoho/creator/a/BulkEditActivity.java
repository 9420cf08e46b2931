/*
 * Lets the user pick which fields of the current form to change in a bulk edit, then opens the
 * form screen in bulk-edit mode. onCreate copies the current form's fields, drops those that can't
 * be bulk edited, and shows the rest through a BulkEditArrayAdapter. Each tap toggles a row, and
 * the Done button is enabled only while at least one field is checked. Done, or a non-home menu
 * item, writes the checked fields into the form's bulk-edit list and starts FormActivity with
 * entry type 4 and request code 7. When that screen returns, the bulk-edit list is cleared, and an
 * OK result is passed back to the caller.
 */
package com.zoho.creator.a;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.zoho.bookings.a.R;
import com.zoho.creator.framework.model.ZCTheme;
import com.zoho.creator.framework.model.components.form.ZCField;
import com.zoho.creator.framework.model.components.form.ZCFieldType;
import com.zoho.creator.framework.model.components.form.ZCForm;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.ZCBaseActivity;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCCustomTextView;
import com.zoho.creator.ui.form.FormActivity;

import java.util.ArrayList;
import java.util.List;

public class BulkEditActivity extends ZCBaseActivity {
	protected boolean menuItemState = false;
	private BulkEditArrayAdapter bulkEditArrayAdapter=null;
	private RelativeLayout doneLayout =null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE, 1);
		// When this helper restarts the app from the splash screen it returns true, and the rest
		// of the setup is skipped.
		if (ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
			return;
		}
		ZCBaseUtil.setTheme(ZOHOCreator.INSTANCE.getCurrentApplication().getThemeColor(), this);
		setContentView(R.layout.activity_view_records);

		Toolbar toolbar =(Toolbar)findViewById(R.id.toolBar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 2, "");
		setListenerForToolbarButtons(toolbar);

		// The standard action bar title and home elements are hidden; the custom title view and
		// the toolbar's own buttons take their place.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		ZCCustomTextView toolbarTitleTextView = (ZCCustomTextView) toolbar.findViewById(R.id.actionBarTitle);
		toolbarTitleTextView.setText(getResources().getString(R.string.recordlisting_bulkedit_label_selectfieldstoedit));

		ZCForm form = ZOHOCreator.INSTANCE.getCurrentForm();
		// Without a current form there is nothing to list, so the caller gets RESULT_CANCELED.
		if (form == null) {
			this.setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			List<ZCField> zcFields = new ArrayList<ZCField>(form.getFields());
			ListView listView = (ListView) findViewById(R.id.bulk_edit_list_view);
			// This filters a copy of the form's field list, so the current form keeps all its
			// fields. The i-- after each removal keeps the element shifted
			// into slot i from being skipped.
			for (int i = 0; i < zcFields.size(); i++) {
				ZCField field = zcFields.get(i);
				if (ZCFieldType.isBulkEditUNSupportedField(field.getType()) || field.isHidden() || field.isUnique()) {
					zcFields.remove(i);
					i--;
				} else if(field.isLookup() && field.hasFilterApplied())	{
					zcFields.remove(i);
					i--;
				}
			}
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			float scaleOfDeviceDensity = metrics.density;
			// The divider is a thin line inset from the left by the theme's padding. Its stroke is
			// (int)(0.5 * density + 0.5), so at density 2.0 it is (int)1.5 = 1 pixel, and the
			// divider height is (int)(1 * density) = 2 pixels.
			if (ZCTheme.INSTANCE.isFilterGroupScreenGroupByScreenIsDividerRequired()) {
				GradientDrawable bottomLine = new GradientDrawable();
				bottomLine.setShape(GradientDrawable.LINE);
				bottomLine.setStroke((int) (0.5 * scaleOfDeviceDensity + 0.5), Color.parseColor("#d3d9df"));
				LayerDrawable layer = new LayerDrawable(new Drawable[]{bottomLine});
				layer.setLayerInset(0, (int) (ZCTheme.INSTANCE.getFilterGroupScreenDividerLeftPadding() * scaleOfDeviceDensity), 0, 0, 0);
				listView.setDivider(layer);
				listView.setDividerHeight((int) (1 * scaleOfDeviceDensity)); 
			} else {
				listView.setDivider(null);
			}
			bulkEditArrayAdapter = new BulkEditArrayAdapter(BulkEditActivity.this, zcFields);
			listView.setAdapter(bulkEditArrayAdapter);
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	@Override
		    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    		// menuItemState tracks whether any field is checked. For example, unchecking
		    		// the last checked row brings the count to 0 and disables Done.
		    		bulkEditArrayAdapter.toggleChecked(position);
					if (bulkEditArrayAdapter.getSelectedFieldSize() == 0) {
						menuItemState = false;
						setToolbarDoneLayoutEnabled(false);
					} else {
						menuItemState = true;
						setToolbarDoneLayoutEnabled(true);
					}

		    	}
		    });
		    // menuItemState starts false, so Done is disabled until the first field is checked.
		    setToolbarDoneLayoutEnabled(menuItemState);
		}
}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any items; actions come from the toolbar's own Done and
		// Cancel layouts.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		} else {
				Intent intent = new Intent(this, FormActivity.class);
				// Only the entry type goes in the intent; the chosen fields travel in the current
				// form's bulk-edit list, so they must be saved into it before FormActivity starts.
				bulkEditArrayAdapter.setSelectedFields();
				intent.putExtra("FORM_ENTRY_TYPE", 4);
				this.startActivityForResult(intent, 7);
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onToggleOfflineAndOnlineMode(boolean isOfflineMode, boolean isNetworkAvailable) {

    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 7 is the FormActivity launch from this screen, and only its OK result
		// finishes this screen with OK.
		if(resultCode ==Activity.RESULT_OK && requestCode == 7)	{
			setResult(Activity.RESULT_OK);
			finish();
		}
		// This runs after any result, including a cancel: each of the form's fields is passed to
		// removeBulkEditField, going from the last index down.
		for(int i= ZOHOCreator.INSTANCE.getCurrentForm().getFields().size() -1 ; i >= 0 ; i--){
			ZOHOCreator.INSTANCE.getCurrentForm().removeBulkEditField(ZOHOCreator.INSTANCE.getCurrentForm().getFields().get(i));
		}
	}

	@Override
	public void onBackPressed() {
		// Both the back key and the Cancel button end here, reporting RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setListenerForToolbarButtons(Toolbar toolbar) {
		if (toolbar != null) {
			// Kept in a field so setToolbarDoneLayoutEnabled can toggle it later.
			doneLayout = (RelativeLayout) toolbar.findViewById(R.id.doneActionLayout);

			RelativeLayout cancelLayout = (RelativeLayout) toolbar.findViewById(R.id.backCancelActionLayout);

			ZCCustomTextView doneTextButton = (ZCCustomTextView) doneLayout.findViewById(R.id.doneActionTextView);

			ZCCustomTextView cancelTextButton = (ZCCustomTextView) cancelLayout.findViewById(R.id.backCancelActionTextView);

			// The Done button is labelled with the "next" string, cased according to the toolbar
			// caps setting.
			ZCBaseUtil.setTextAllCaps(doneTextButton, getResources().getString(R.string.ui_label_next), ZCBaseUtil.isToolbarButtonTextCaps());
			doneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Follows the same path as the non-home menu item: save the selections into
                    // the form, then open the form with entry type 4 and request code 7.
                    Intent intent = new Intent(BulkEditActivity.this, FormActivity.class);
                    bulkEditArrayAdapter.setSelectedFields();
                    intent.putExtra("FORM_ENTRY_TYPE", 4);
                    startActivityForResult(intent, 7);
                    return;
                }
            });
			cancelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                    return;
                }
            });
		}
	}
	
	private void setToolbarDoneLayoutEnabled(boolean isEnabled){
		// doneLayout stays null if the toolbar was missing, and this call then does nothing.
		if(doneLayout !=null){
			doneLayout.setEnabled(isEnabled);
		}
	}


}
