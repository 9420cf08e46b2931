/*
 * Shows a scrolling list of diagnostics or log entries, titled "Logs" or "Diagnostics" from the
 * boolean "isLogs" intent extra. In onCreate, that flag is handed to the view model before the
 * adapter is attached. The adapter then reads the view model's item list on every count, type and
 * bind call, and renders heading items and plain items with separate layouts. The configured
 * locale is applied both when the base context is attached and when the override configuration is
 * set. Any configured theme is set before the layout is inflated.
 */
package com.zoho.zennonix.feedback.ui;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import res.R;

import model.DiagnosticsItem;

import viewmodel.DiagnosticsViewModel;

import config.LocaleUtils;
import config.Settings;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.DynamicColors;

public final class ZennonixFeedbackDiagnosticsActivity extends AppCompatActivity {

    /**
     * Created on the first getViewModel call through a ViewModelProvider scoped to this activity,
     * so the same view model is returned across configuration changes.
     */
    private final Lazy viewModel$delegate;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ImageView toolbarBackAction;


    private RecyclerView diagnosisActivityListView;
    public ZennonixFeedbackDiagnosticsActivity() {
        viewModel$delegate=LazyKt.lazy(new Function0() {
            public final DiagnosticsViewModel invoke() {
                return (DiagnosticsViewModel) new ViewModelProvider(ZennonixFeedbackDiagnosticsActivity.this).get(DiagnosticsViewModel.class);
            }
        });
    }

    /**
     * Holder for view type 0, inflated from heading_item; it writes the item's log text into that
     * layout's log_text view.
     */
    public final class HeadingViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;

        public HeadingViewHolder(View view) {

            super(view);
            Intrinsics.checkNotNullParameter(view,"view");
            this.itemView = view;
        }

        public final void bindLog(String log) {
            Intrinsics.checkNotNullParameter(log, "log");
            View findViewById = this.itemView.findViewById(R.id.log_text);
            ((TextView) findViewById).setText(log);
        }
    }


    /**
     * Holder for view type 1, inflated from list_item; it binds the same way as the heading holder
     * but into the list layout.
     */
    public final class ListItemViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;

        public ListItemViewHolder(View view) {
            super(view);
            this.itemView = view;
        }

        public final void bindLog(String log) {
            Intrinsics.checkNotNullParameter(log, "log");
            View findViewById = this.itemView.findViewById(R.id.log_text);
            ((TextView) findViewById).setText(log);
        }
    }


    /**
     * When Settings has no locale, the incoming configuration's locale is left as it is before
     * being passed on.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        Intrinsics.checkNotNullParameter(overrideConfiguration, "overrideConfiguration");
        Settings.Companion settings = Settings.Companion;
        if (settings.getLocale() != null) {
            overrideConfiguration.locale = settings.getLocale();
        }

        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * The base context goes through LocaleUtils.wrap before it is attached, so resources for this
     * activity are resolved through the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Intrinsics.checkNotNullParameter(newBase, "newBase");
        LocaleUtils.Companion companion = LocaleUtils.Companion;
        super.attachBaseContext(companion.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // The toolbar home item triggers back navigation, and the event is still passed to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public final DiagnosticsViewModel getViewModel() {
        return (DiagnosticsViewModel)viewModel$delegate.getValue();
    }
    /**
     * Click handler for the toolbar's back image; it finishes the activity directly rather than
     * going through onBackPressed.
     */
    private static final void onBackActionClicked(com.zoho.zennonix.feedback.ui.ZennonixFeedbackDiagnosticsActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Settings.Companion settings = Settings.Companion;
        // The theme is applied only when a non-zero theme id is configured, and dynamic colors are
        // considered only inside that branch. This happens before super.onCreate and
        // setContentView so that inflated views pick up the theme.
        if (settings.getThemeResId() != 0) {
            this.setTheme(settings.getThemeResId());
            if (settings.isDynamicColorsEnabled()) {
                DynamicColors.applyToActivityIfAvailable(this);
            }
        }

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_feedback_diagnostics);
        View view=findViewById(R.id.diagnosisActivityListView);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.diagnosisActivityListView)");
        diagnosisActivityListView= (RecyclerView) view;
        view = this.findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.toolbar)");
        toolbar =(Toolbar) view;

        view = this.findViewById(R.id.toolbar_title);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.toolbar_title)");
        this.toolbarTitle = (TextView) view;

        view = this.findViewById(R.id.toolbar_back_action);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.toolbar_back_action)");
        this.toolbarBackAction = (ImageView) view;

        toolbarBackAction.setOnClickListener(clicked -> onBackActionClicked(this, clicked));
        // A missing extra defaults to true, so the activity opens in logs mode unless a caller
        // passes false.
        boolean isLogs=getIntent().getBooleanExtra("isLogs",true);

        if (isLogs){
            toolbarTitle.setText(getString(R.string.logs));
        }
        else {
            toolbarTitle.setText(getString(R.string.diagnostics));
        }
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        // Throws if no support action bar is present; setSupportActionBar on the toolbar just
        // above provides it.
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayShowTitleEnabled(false);
        // The mode is set on the view model before the adapter is attached, because the adapter
        // reads its items from the view model.
        getViewModel().setIsLogs(isLogs);
        diagnosisActivityListView.setLayoutManager(new LinearLayoutManager(this));
        diagnosisActivityListView.setAdapter(new ZennonixFeedbackDiagnosticsActivity.DiagnosticsAdapter());


    }

    /**
     * Keeps no copy of its own; each call reads getViewModel().getItems(), so the rows follow
     * whatever list the view model currently holds.
     */
    public final class DiagnosticsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // A heading item maps to type 0 and any other item to 1. For example, a heading at
            // position 0 returns 0 and is inflated from heading_item.
            return !((DiagnosticsItem)getViewModel().getItems().get(position)).isHeading()?1:0;
        }

        @Override
        public int getItemCount() {
            return getViewModel().getItems().size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            // The holder's class is fixed by the view type chosen in onCreateViewHolder; both
            // branches bind getLog() of the item at this position.
            if (holder instanceof ListItemViewHolder) {
                ((ListItemViewHolder)holder).bindLog(((DiagnosticsItem)getViewModel().getItems().get(position)).getLog());
            } else if (holder instanceof HeadingViewHolder) {
                ((HeadingViewHolder)holder).bindLog(((DiagnosticsItem)getViewModel().getItems().get(position)).getLog());
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            // Only type 0 produces a heading holder; any other view type falls through to a
            // list-item holder.
            if(viewType==0){
                return new HeadingViewHolder( LayoutInflater.from(ZennonixFeedbackDiagnosticsActivity.this).inflate(R.layout.heading_item, parent, false));
            }
            else {
                return new ListItemViewHolder( LayoutInflater.from(ZennonixFeedbackDiagnosticsActivity.this).inflate(R.layout.list_item, parent, false));
            }

        }

    }
}
