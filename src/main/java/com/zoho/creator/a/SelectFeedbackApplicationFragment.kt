/*
 * Shows a list of applications in a RecyclerView, with a message view in place of the list when
 * there is nothing to show. onCreateView builds the views, and onActivityCreated attaches the
 * adapter and starts observing appList on a FeedbackViewModel that the adapter also receives.
 */
package com.zoho.creator.a

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.bookings.a.R

class SelectFeedbackApplicationFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var noAppsTextView: TextView
    private lateinit var viewModel: FeedbackViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.recycler_layout, container, false)
        // Needed so that onPrepareOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true)
        recyclerView = rootView.findViewById(R.id.fragment_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(rootView.context)
        noAppsTextView = rootView.findViewById(R.id.no_apps_textview)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Scoping the ViewModel to the host activity means this fragment and the adapter share the
        // same FeedbackViewModel as any other fragment of that activity.
        viewModel = ViewModelProvider(requireActivity()).get(FeedbackViewModel::class.java)
        val adapter = AppListRecyclerViewAdapter(requireActivity(), viewModel)
        recyclerView.adapter = adapter
        // The observer uses viewLifecycleOwner, so it stops when the view is destroyed. A null
        // list shows the error text, an empty list shows the no-apps text, and any other list
        // hides the message.
        viewModel.appList.observe(viewLifecycleOwner) {
            if (it == null || it.isEmpty()) {
                noAppsTextView.visibility = View.VISIBLE
                if (it == null) {
                    noAppsTextView.text =
                        getString(R.string.commonerror_erroroccured)
                } else {
                    noAppsTextView.text =
                        getString(R.string.creatordashboard_message_noappsfound)
                }
            } else {
                noAppsTextView.visibility = View.GONE
            }
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Hides the done action while this list is on screen. findItem must find R.id.action_done
        // in the menu, or this line throws.
        menu.findItem(R.id.action_done).isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        fun newInstance(): SelectFeedbackApplicationFragment {
            return SelectFeedbackApplicationFragment()
        }
    }
}
