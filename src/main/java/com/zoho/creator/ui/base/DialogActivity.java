/*
 * Shows the fields of a selected CRM choice in a dialog-styled two-column table and, when opened
 * from a form, lets the user deselect the choice. onCreate reads the shared record value and
 * either builds the table from values it already holds or starts a background task. In that case
 * doInBackground fetches the record by crmId and replaces zcRecValues, and onPostExecute then
 * builds the table from them. Opened from a record summary, the view is read only, and the ID and
 * module come from the link in the display value.
 */
package com.zoho.creator.ui.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zoho.creator.framework.exception.ZCException;
import com.zoho.creator.framework.model.components.form.ZCChoice;
import com.zoho.creator.framework.model.components.form.ZCFieldType;
import com.zoho.creator.framework.model.components.report.ZCRecordValue;
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil;
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper;

import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

@SuppressLint({"NewApi", "ValidFragment"})
public class DialogActivity extends ZCBaseActivity implements
        ZCTaskInvoker, View.OnClickListener
{

    // Field values shown as table rows. They start as the choice's values and are replaced by a
    // fetched record in doInBackground.
    private List<ZCRecordValue> zcRecValues;
    private ViewGroup.LayoutParams params;
    private ZCCustomTextView textView;
    private Resources res;
    private TableLayout table;
    private Drawable drawable_tlft;
    private Drawable drawable_trgt;
    private Drawable drawable_blft;
    private Drawable drawable_brgt;
    private ViewGroup.LayoutParams tvFvalparams;
    private ViewGroup.LayoutParams tvFnamparams;
    private ZCAsyncTask displayTask;
    private ZCRecordValue recValue;
    // CRM record ID used by the fetch, taken from the link's id parameter or from the choice key.
    private String crmId;
    // Module name from the link's module parameter; the constructor sets it to "Leads" by default.
    private String moduletype;
    private int progressBarId;
    private int reloadPageId;
    private ZCCustomTextView crmvaluetextView;
    // True when the launching intent says the dialog was opened from a record summary, which makes
    // the dialog read only.
    private boolean isFromRecordSummary;

    public DialogActivity()
    {
        this.isFromRecordSummary = false;
        this.crmId = null;
        this.moduletype = "Leads";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_summary);
        setProgressBarId(R.id.relativelayout_progressbar);
        setReloadPageId(R.id.networkerrorlayout);
        getWindowManager().getDefaultDisplay().getSize(new Point());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        getResources().getDisplayMetrics();
        // The record value is handed over through the shared user object store under "choiceValue"
        // and has to be there before this activity starts.
        recValue = (ZCRecordValue) ZCBaseUtil.getUserObject("choiceValue");
        getSupportActionBar().hide();
        zcRecValues = recValue.getChoiceValue().getValues();
        res = getResources();
        drawable_tlft = res.getDrawable(R.drawable.rnd_cornr_tlft);
        drawable_trgt = res.getDrawable(R.drawable.rnd_cornr_trgt);
        drawable_blft = res.getDrawable(R.drawable.rnd_cornr_blft);
        drawable_brgt = res.getDrawable(R.drawable.rnd_cornr_brgt);
        // A zero width with weights 1 and 2 gives the name column one third and the value column
        // two thirds of each row.
        tvFnamparams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
        tvFvalparams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2.0f);
        table = (TableLayout) findViewById(R.id.tablelayout);
        textView = (ZCCustomTextView) findViewById(R.id.deselecttextview);
        crmvaluetextView = (ZCCustomTextView)findViewById(R.id.crmvaluetextview);
        if(getIntent().hasExtra("ISFROMRECORDSUMMARY"))
        {
            isFromRecordSummary = getIntent().getExtras().getBoolean("ISFROMRECORDSUMMARY" , false);
        }
        getWindow();
        textView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // Deselect only acts when opened from a form. The form fragment is flagged to
                // confirm on exit, the choice is cleared, and the caller gets RESULT_OK with
                // DESELECT set to true.
                if(isFromRecordSummary == false)
                {
                    ZCBaseDelegate.getHelper(FormModuleUIHelper.class).setExitFormWithAlertInFormFragment((ZCFragment) ZCBaseUtil.getUserObject("FORM_FRAGMENT_OBJ"));
                    recValue.setChoiceValue(null);
                    Intent intent  = new Intent();
                    intent.putExtra("DESELECT", true);
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        });
        if(isFromRecordSummary)
        {
            textView.setEnabled(false);
            String str = recValue.getDisplayValue();
            String[] urlParts;
            String[] paras;
            String url;
            // The display value is HTML. Its plain text is shown as it is, while its anchor is
            // parsed below to find the record.
            Spanned recvalStr = Html.fromHtml(str);
            String bhs = recvalStr.toString();
            textView.setVisibility(View.GONE);
            crmvaluetextView.setVisibility(View.VISIBLE);
            crmvaluetextView.setText(bhs);
            org.jsoup.nodes.Document document = Jsoup.parse(str);
            Elements links = document.select("a[href]");
            url = links.attr("href");
            // split takes a regular expression, so the literal question mark must be quoted. For a
            // href ending in ?id=123&module=Contacts, crmId becomes 123 and the module becomes
            // Contacts.
            urlParts = url.split(Pattern.quote("?"));
            if(urlParts.length>1){
                paras=urlParts[1].split("&");
                for (int i = 0; i < paras.length; i++) {
                    if (paras[i].startsWith("id=")) {
                        crmId = paras[i].split("id=")[1];
                    }
                    if (paras[i].startsWith("module=")) {
                        moduletype = paras[i].split("module=")[1];
                        // The parsed module is also stored on the field, which is the field the
                        // fetch in doInBackground passes on.
                        recValue.getField().setModuleType(moduletype);
                    }
                }
                if (crmId != null) {
                    displayTask = new ZCAsyncTask(this);
                    displayTask.executeOnCustomSerialExecutor();
                }
            }
            else
            {
                // When the link has no query string, the choice key serves as the record ID.
                crmId = recValue.getChoiceValue().getKey();
                if (crmId != null) 
                {
                    displayTask = new ZCAsyncTask(this);
                    displayTask.executeOnCustomSerialExecutor();
                }
            }
        }
        else
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            crmvaluetextView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setLayoutParams(params);
            // With no values held yet, the record is fetched by its key; otherwise the table is
            // built at once from the held values.
            if (zcRecValues.size() == 0) 
            {
                crmId = recValue
                        .getChoiceValue().getKey();
                if (crmId != null) 
                {
                    displayTask = new ZCAsyncTask(this);
                    displayTask.executeOnCustomSerialExecutor();
                }
            } else 
            {
                constructLayout();
            }
        }
        
    }

    /**
     * Constuct Crm record sumamry table layout
     * 
     */
    private void constructLayout() 
    {
        table.setBackground(ZCBaseUtilKt.INSTANCE.getDrawableWithDarkModeSupport(this, R.drawable.crm_selected_summary_table_layout_bg,R.color.fifteen_percent_white));
        // The first row gets the top corner drawables, the middle rows get none and the last row
        // gets the bottom corners. With one value, only the first row is added.
        insertRowIntoTable(params, drawable_tlft, drawable_trgt, 0);
        // With no values this loop does not run, and index 0 is rejected inside
        // insertRowIntoTable, so only the background is set.
        for (int i = 1; i < zcRecValues.size() - 1; i++) 
        {
            insertRowIntoTable(params, null, null, i);
        }
        Drawable drawableblft = drawable_blft;

        // Before Honeycomb the bottom corners use the _gb drawable variants.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
        {
            drawableblft = res
                    .getDrawable(R.drawable.rnd_cornr_blft_gb);
        }
        Drawable drawablebrgt = drawable_brgt;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
        {
            drawablebrgt = res
                    .getDrawable(R.drawable.rnd_cornr_brgt_gb);
        }
        // The last row is added separately only when there are at least two values, so a single
        // value is not drawn twice.
        if (zcRecValues.size() > 1)
        {
            insertRowIntoTable(params, drawableblft, drawablebrgt, zcRecValues.size() - 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.subform, menu);
        return true;
    }

    /**
     * Adds a row with the field name and value at the given index to the table.
     */
    private void insertRowIntoTable(ViewGroup.LayoutParams params,
            Drawable drawableLeft, Drawable drawableRight, int index) 
    {
        TableRow tr = new TableRow(this);
        Drawable cellDividerDrawable = getResources().getDrawable(R.drawable.crm_summary_divider_for_tale);
        tr.setDividerDrawable(cellDividerDrawable);
        tr.setShowDividers(TableRow.SHOW_DIVIDER_MIDDLE);
        ZCCustomTextView tvFname = new ZCCustomTextView(this, null);
        tvFname.setTextColor(getResources().getColor(R.color.crm_summary_lft_col_txt_color));
        tvFname.setTextStyle(ZCCustomTextStyle.NORMAL);
        tvFname.setPadding(0, 0, 1, 1);
        tvFname.setLayoutParams(tvFnamparams);
        // An index outside the list adds nothing, which keeps an empty list from failing in
        // constructLayout.
        if (zcRecValues.size() > index && index >= 0)
        {
            createView(tr, tvFname, zcRecValues.get(index).getField().getDisplayName(), zcRecValues.get(index).getField().getType(), true);
            ZCCustomTextView tvFval = new ZCCustomTextView(this, null);
            tvFval.setLayoutParams(tvFvalparams);
            tvFval.setTextStyle(ZCCustomTextStyle.NORMAL);
            tvFval.setTextColor(getResources().getColor(R.color.crm_summary_rgt_col_txt_color));
            String fieldValue = zcRecValues.get(index).getDisplayValue();
            // Multi-line fields are allowed to wrap over several lines.
            if(zcRecValues.get(index).getField().getType().equals(ZCFieldType.MULTI_LINE)){
                tvFval.setSingleLine(false);
            }
            // Email values are wrapped in a mailto anchor, so Html.fromHtml in createView renders
            // them as link text.
            fieldValue = zcRecValues.get(index).getField().getType()
                    .equals(ZCFieldType.EMAIL)
                    ? "<a href  = \"mailto:" + fieldValue + "\">" + fieldValue
                            + "</a>"
                    : fieldValue;
            createView(tr, tvFval, emptyCheck(fieldValue), zcRecValues.get(index).getField()
                    .getType(), false);
            // The row is tagged with its index in zcRecValues.
            tr.setTag(index);
            table.addView(tr);
        }

    }

    // Every cell's text is parsed as HTML. A true flag marks the name column, set to 12 sp and
    // right aligned; false marks the value column at 15 sp. Padding is 35 pixels on each side.
    @SuppressLint("NewApi")
    public void createView(TableRow tr, TextView tv, String str,
            ZCFieldType fieldType, boolean flag) {
        tv.setFocusable(true);
        tv.setText((Html.fromHtml(str)));
        if (flag) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setGravity(Gravity.RIGHT);
        }else{
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        tv.setPadding(35, 35, 35, 35);
        tr.addView(tv);
    }

    // Maps null to an empty string, so createView never hands null to Html.fromHtml; other strings
    // come back unchanged.
    public String emptyCheck(String str) {
        if (str == null || str.isEmpty()) {
            str = "";
        }
        return str;
    }

    @Override
    public void onBackPressed() {
        // Cancels the record fetch if one was started, then closes with RESULT_CANCELED and no
        // transition animation.
        if(displayTask != null)
        {
            displayTask.cancel(true);
        }
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onPostExecute() {
        // Runs after the fetch and builds the table from whatever zcRecValues now holds.
        constructLayout();
    }

    @Override
    public void doInBackground() throws ZCException {
        // Synchronous fetch of the CRM record for the field and crmId. It runs on the task's
        // background thread and may throw ZCException.
        List<ZCChoice> tempZCChoiceRecValue = ZOHOCreatorFormUtil
                .getCRMRecordByIDSync(recValue.getField(), crmId);
        // Only the first returned choice is used. An empty list or a null first entry leaves
        // zcRecValues unchanged.
        if (tempZCChoiceRecValue.size() > 0) 
        {
            if (tempZCChoiceRecValue.get(0) != null) 
            {
                zcRecValues = tempZCChoiceRecValue.get(0).getValues();
            }
        }
    }

    // Stores the layout ID that getProgressBarId reports; onCreate sets it before any task starts.
    public void setProgressBarId(int progressBarId)
    {
        this.progressBarId = progressBarId;
    }
    
    @Override
    public int getProgressBarId() {
        return progressBarId;
    }
    public void setReloadPageId(int reloadPageId)
    {
        this.reloadPageId = reloadPageId;
    }
    
    @Override
    public int getReloadPageId() {
        return reloadPageId;
    }

    @Override
    protected void onToggleOfflineAndOnlineMode(boolean isOfflineMode,
            boolean isNetworkAvailable) {
        
    }

    @Override
    public boolean getShowCrouton() {
        return false;
    }

}
