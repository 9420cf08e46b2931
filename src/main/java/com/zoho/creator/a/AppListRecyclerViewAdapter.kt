/*
 * Shows FeedbackViewModel's applications as single-choice rows. Tapping a row stores that app in
 * editAccessApplication and pops the fragment back stack. The adapter observes appList with the
 * activity as lifecycle owner and calls loadAppList when created, so rows appear once a value is
 * posted.
 */
package com.zoho.creator.a

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zoho.bookings.a.R
import com.zoho.creator.framework.model.ZCApplication

class AppListRecyclerViewAdapter(private val activity: FragmentActivity, private val viewModel: FeedbackViewModel) : RecyclerView.Adapter<AppListRecyclerViewHolder>() {
    /**
     * Starts empty, so the list shows no rows until the first value arrives.
     */
    private var appList: List<ZCApplication> = ArrayList<ZCApplication>()
    private val layoutInflater = LayoutInflater.from(activity)
    private var previousCheckedButton: RadioButton? = null

    init {
        viewModel.appList.observe(
                activity
        ) { list ->
            if (list != null) {
                // A null value keeps the previous list, but the view is still refreshed.
                appList = list
            }
            this@AppListRecyclerViewAdapter.notifyDataSetChanged()
        }
        viewModel.loadAppList()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AppListRecyclerViewHolder {
        // Layout inflation (Inflates View based on the layout ID)
        val view = layoutInflater.inflate(R.layout.feedbackapp_single_select_layout, viewGroup, false)

        // Storing the view references in the view holder
        val holder = AppListRecyclerViewHolder(view)
        holder.choiceButton.visibility = View.VISIBLE
        holder.appNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        return holder
    }

    override fun getItemCount(): Int {
        return appList.size
    }

    override fun onBindViewHolder(holder: AppListRecyclerViewHolder, position: Int) {
        val application = appList[position]

        // The selected app is matched with ==. The checked button is remembered so the next click
        // can uncheck it.
        holder.choiceButton.setChecked(viewModel.editAccessApplication.value == application)
        if (holder.choiceButton.isChecked) {
            previousCheckedButton = holder.choiceButton
        }

        // Setting text for appNameTextView
        holder.appNameTextView.setText(application.appName)

        // Tracking click event for holder.itemView
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                holder.choiceButton.setChecked(true)
                // Clears the old selection so only one radio shows checked before the page closes.
                previousCheckedButton?.setChecked(false)
                previousCheckedButton = holder.choiceButton

                // Store the selected app and close this page
                // by popping the activity's fragment back stack.
                viewModel.editAccessApplication.setValue(appList[position])
                activity.supportFragmentManager.popBackStack()
            }
        })
    }
}
