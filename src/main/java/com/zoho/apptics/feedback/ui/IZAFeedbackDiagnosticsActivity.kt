/*
 * Shows a full-screen list of diagnostics entries from DiagnosticsViewModel, titled for feedback
 * logs or general diagnostics by the boolean "isLogs" intent extra. onCreate applies the module
 * theme and lays the screen out edge to edge. It pads the root and toolbar for the system bars,
 * asks the view model to load items and then attaches the adapter. The inner adapter keeps no copy
 * of the list: it reads the view model's items on every call and shows header rows and log rows
 * with two layouts that bind text the same way.
 */
package com.zoho.apptics.feedback.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.DynamicColors
import com.zoho.zennonix.core.ZennonixModule
import com.zoho.zennonix.core.LocaleContextWrapper
import app.diagnostics.DiagnosticsViewModel
import app.feedback.R
import app.usersync.ThemeSync

class IZAFeedbackDiagnosticsActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: TextView
    private lateinit var diagnosisActivityListView: RecyclerView
    /**
     * Created on first access through ViewModelProvider and scoped to this activity, so the
     * adapter's inner classes reach the same instance.
     */
    val viewModel: DiagnosticsViewModel by lazy { ViewModelProvider(this)[DiagnosticsViewModel::class.java] }
    private lateinit var toolbarBackAction: ImageView

    /**
     * A locale chosen through ZennonixModule overrides the system one; with none set, the incoming
     * configuration is left as it is.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        if (ZennonixModule.localeValue != null) {
            overrideConfiguration.locale = ZennonixModule.localeValue
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    /**
     * The incoming context is wrapped by LocaleContextWrapper before the framework attaches it, so
     * resource lookups in this activity go through the wrapper.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so inflated views pick it up.
        // A theme resource of 0 means none is set, and ThemeSync is used instead; dynamic colours
        // are only tried on top of a module theme.
        if (ZennonixModule.getThemeRes() != 0) {
            setTheme(ZennonixModule.getThemeRes())
            if (ZennonixModule.isDynamicThemeEnabled()) {
                DynamicColors.applyToActivityIfAvailable(this)
            }
        }else{
            ThemeSync.syncTheme(false)
        }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_feedback_diagnostics)

        // These lookups need setContentView to have run first; the lateinit fields stay unset
        // until here.
        val rootView = findViewById<View>(R.id.diagnostics_root)
        diagnosisActivityListView = findViewById(R.id.diagnosisActivityListView)
        toolbar = findViewById(R.id.toolbar)
        toolbarTitle = findViewById(R.id.toolbar_title)
        toolbarBackAction = findViewById(R.id.toolbar_back_action)

        ThemeSync.syncWindow()
        // Dark status bar icons are requested when ZennonixModule.useLightSystemBars() is true,
        // because after enableEdgeToEdge the content is drawn behind the bar.
        WindowCompat.getInsetsController(window, rootView).apply {
            isAppearanceLightStatusBars = ZennonixModule.useLightSystemBars()
        }

        // isNavigationBarContrastEnforced exists only from API 29; turning it off stops the system
        // adding its own scrim behind the navigation bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            window.isNavigationBarContrastEnforced = false
        }

        // Both listeners return the insets unconsumed, so after the root takes its navigation bar
        // padding the toolbar inside it still receives the insets for its status bar padding.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, windowInsets ->
            applyNavigationBarInsets(v, windowInsets)
        }
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { v, windowInsets ->
            applyStatusBarInsets(v, windowInsets)
        }

        toolbarBackAction.setOnClickListener {
            onBackClicked(it)
        }

        // A missing extra counts as true, so callers that pass nothing get the feedback
        // diagnostics title and the logs items.
        val isLogs = intent.getBooleanExtra("isLogs", true)
        if (isLogs) {
            toolbarTitle.text = this.getString(R.string.zennonix_feedback_diagnostics)
        } else {
            toolbarTitle.text = this.getString(R.string.zennonix_diagnostics)
        }
        // The toolbar becomes the action bar, but its built-in title is hidden, leaving the
        // toolbar_title view as the only visible title.
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // Items are requested before the adapter is attached, and the adapter takes its count and
        // rows straight from the view model.
        viewModel.loadItems(isLogs)
        diagnosisActivityListView.layoutManager = LinearLayoutManager(this)
        diagnosisActivityListView.adapter = DiagnosticsAdapter()
    }

    /**
     * The home item calls onBackPressed, yet the event still falls through to super, so the
     * returned value comes from the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Top padding is kept, since the toolbar handles the status bar. For example, a 48px bottom
     * navigation inset becomes 48px of bottom padding on the root.
     */
    private fun applyNavigationBarInsets(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
        v.setPadding(
            insets.left,
            v.paddingTop,
            insets.right,
            insets.bottom
        )
        return windowInsets
    }

    /**
     * The top padding is replaced rather than added to on each dispatch, so it always equals the
     * current status bar height.
     */
    private fun applyStatusBarInsets(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
        v.setPadding(
            v.paddingLeft,
            insets.top,
            v.paddingRight,
            v.paddingBottom
        )
        return windowInsets
    }

    /**
     * The view argument is not used; the back arrow just finishes the activity.
     */
    private fun onBackClicked(toolbarBackAction: View){
        finish()
    }

    /**
     * Every call reads viewModel.getItems() afresh, so the list must not change size between
     * getItemCount and the bind calls unless the adapter is notified.
     */
    internal inner class DiagnosticsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return viewModel.getItems().size
        }

        /**
         * Type 0 marks a header row and 1 a log row, the same two values onCreateViewHolder
         * checks. For items [header, log, log] the types are 0, 1, 1.
         */
        override fun getItemViewType(position: Int): Int {
            val logsList = viewModel.getItems()
            val item = logsList[position]
            return if (!item.isHeader) 1 else 0
        }


        /**
         * Both branches bind the item's text the same way; the check only matches the holder's
         * class.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is LogItemViewHolder) {
                holder.bindLog(viewModel.getItems()[position].text)
            } else if (holder is HeaderViewHolder) {
                holder.bindLog(viewModel.getItems()[position].text)
            }

        }

        /**
         * Any view type other than 0 gets the log row layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) {
                val view = LayoutInflater.from(this@IZAFeedbackDiagnosticsActivity).inflate(
                    R.layout.diagnostics_heading_item,
                    parent, false
                )
                return HeaderViewHolder(view)
            } else {
                val view = LayoutInflater.from(this@IZAFeedbackDiagnosticsActivity).inflate(
                    R.layout.diagnostics_list_item,
                    parent, false
                )
                return LogItemViewHolder(view)
            }
        }
    }

    /**
     * Header and log holders differ only in the layout they are inflated with, and each looks up
     * log_text again on every bind.
     */
    internal inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindLog(log: String) {
            val textViewLogLine = itemView.findViewById<TextView>(R.id.log_text)
            textViewLogLine.text = log
        }
    }

    internal inner class LogItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindLog(log: String) {
            val textViewLogLine = itemView.findViewById<TextView>(R.id.log_text)
            textViewLogLine.text = log
        }
    }
}
