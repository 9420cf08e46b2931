/*
 * Shows the gallery apps in tabs, one tab per category, inside a ViewPager. When the view is
 * created, the fragment connects the tabs to the pager, registers an observer on the view model's
 * LiveData and starts the fetch. A successful result calls constructLayout, which groups the apps
 * by category and builds one GalleryAppCategoryListFragment page per group. reloadComponent runs
 * the same fetch again, and its result comes back through the same observer.
 */
package com.zoho.creator.a.dashboard

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zoho.bookings.a.R
import com.zoho.creator.a.GalleryAppListArrayAdapter
import com.zoho.creator.a.PageAdapterForTabLayout
import com.zoho.creator.a.viewmodel.GalleryAppListViewModel
import com.zoho.creator.framework.model.ZCGalleryApplication
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.common.ResourceStatus

class GalleryAppListFragment : ZCFragment() {

    private lateinit var noComponentsAvailableTextview: ZCCustomTextView
    private lateinit var mActivity: ZCBaseActivity
    private lateinit var galleryAppCategoryTabLayout: TabLayout
    private lateinit var galleryAppCategoryViewPager: ViewPager
    private lateinit var viewModel: GalleryAppListViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = requireActivity() as ZCBaseActivity
        viewModel = ViewModelProvider(this).get(GalleryAppListViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        return inflater.inflate(R.layout.fragment_gallery_app_list_layout, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        galleryAppCategoryViewPager = view.findViewById(R.id.gallery_app_category_viewpager)
        galleryAppCategoryTabLayout = view.findViewById(R.id.gallery_app_category_choose_tab_layout)
        noComponentsAvailableTextview = view.findViewById(R.id.noComponentsAvailableTextview);
        noComponentsAvailableTextview.setText(R.string.creatordashboard_message_noapps)

        // The tabs take their entries from the pager's adapter, so they stay empty until
        // constructLayout sets one.
        galleryAppCategoryTabLayout.setupWithViewPager(galleryAppCategoryViewPager)
        // The observer is tied to viewLifecycleOwner, so it is removed when the view is destroyed
        // and never reaches views from an old inflation.
        addObservers(view)

        fragmentContainer?.setTitleText(getString(R.string.creatordashboard_label_choosefromgallery))

        // These are the ids of the network-error and progress views inside this layout, passed
        // along with the fetch.
        val asyncProperties = viewModel.asyncProperties {
            networkErrorId = R.id.networkerrorlayout
            progressbarId = R.id.relativelayout_progressbar
        }
        viewModel.fetchRequiredInfo(asyncProperties)
    }

    private fun addObservers(view: View)
    {
        viewModel.requiredInfoUpdatedLiveData.observe(viewLifecycleOwner) { apiResource ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view, apiResource)
            // Only SUCCESS builds the pages; every other status is left to the default screen
            // handling above.
            if(apiResource.status == ResourceStatus.SUCCESS)
            {
                constructLayout()
            }
        }
    }

    private fun constructLayout()
    {
        val galleryAppList = viewModel.galleryAppList
        if(galleryAppList == null || galleryAppList.isEmpty())
        {
            noComponentsAvailableTextview.visibility= View.VISIBLE
        }
        else
        {
            // Group apps by category; apps without a category go under "Unknown"
            val map = HashMap<String, ArrayList<ZCGalleryApplication>>()
            for(zcGalleryApplication in galleryAppList)
            {
                val categoryList = zcGalleryApplication.galleryAppCategories
                // An app is added once for each category entry. Categories ["A", null] put it
                // under both "A" and "Unknown", and a repeated category adds it twice to that tab.
                // A non-null but empty category list puts the app in no tab at all.
                if(categoryList!=null)
                {
                    for(category in categoryList)
                    {
                        val currCategory: String = category ?: "Unknown"

                        if(map.containsKey(currCategory))
                        {
                            val appList = map[currCategory]
                            appList?.add(zcGalleryApplication)
                        }
                        else
                        {
                            map[currCategory] = arrayListOf(zcGalleryApplication)
                        }
                    }
                }
                else
                {
                    if(map.containsKey("Unknown"))
                    {
                        val appList = map["Unknown"]
                        appList?.add(zcGalleryApplication)
                    }
                    else
                    {
                        map["Unknown"] = arrayListOf(zcGalleryApplication)
                    }
                }
            }

            val fragmentList = ArrayList<Fragment>()
            // HashMap key order is unspecified, so the tab order is neither alphabetical nor the
            // order in which categories were first seen.
            val categoryListKeySet = map.keys
            // The app list is known to be non-empty here, so the map can only be empty when every
            // app has an empty, non-null category list.
            if (categoryListKeySet.size > 0) {
                for (key in categoryListKeySet) {
                    // The !! cannot fail, because each key comes from the map's own key set.
                    val categoryListFragment = GalleryAppCategoryListFragment(mActivity,key,map[key]!!)
                    fragmentList.add(categoryListFragment)
                }
                // The child fragment manager is used, so the category pages are attached to this
                // fragment rather than to the activity.
                val pagerAdapter = PageAdapterForTabLayout(childFragmentManager,fragmentList)
                galleryAppCategoryViewPager.adapter=pagerAdapter
                galleryAppCategoryTabLayout.visibility= View.VISIBLE
                galleryAppCategoryViewPager.visibility= View.VISIBLE
                noComponentsAvailableTextview.visibility = View.GONE
            }
            else
            {
                noComponentsAvailableTextview.setText(R.string.creatordashboard_message_noapps);
                noComponentsAvailableTextview.visibility = View.VISIBLE
                galleryAppCategoryTabLayout.visibility = View.GONE
                galleryAppCategoryViewPager.visibility = View.GONE
            }
        }
    }

    override fun getFragmentView(): View {
        // requireView throws IllegalStateException if this is called before onCreateView or after
        // the view is destroyed.
        return requireView()
    }

    override fun reloadComponent() {
        viewModel.fetchRequiredInfo(viewModel.asyncProperties {
            networkErrorId = R.id.networkerrorlayout
            progressbarId = R.id.relativelayout_progressbar
        })
    }

    /**
     * Shows one category's apps in a ListView built in code. Its data arrives through the
     * secondary constructor instead of arguments, so a system-recreated instance made with the
     * no-arg constructor has unset fields, and onCreate checks for that. The annotation silences
     * the lint check on non-default fragment constructors.
     */
    @SuppressLint("ValidFragment")
    class GalleryAppCategoryListFragment():Fragment()
    {
        private lateinit var activity:Activity
        lateinit var categoryName:String
        private lateinit var galleryApplicationList:MutableList<ZCGalleryApplication>

        constructor(activity:Activity,categoryName:String,galleryApplicationList:MutableList<ZCGalleryApplication>):this()
        {
            this.activity = activity
            this.categoryName = categoryName
            this.galleryApplicationList = galleryApplicationList
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Recreated by the system without its apps: removes itself; the gallery builds its pages again.
            if (!::galleryApplicationList.isInitialized) {
                // commitAllowingStateLoss lets the removal go ahead even after the host has saved
                // its state.
                parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View
        {
            // The context is the activity passed to the constructor, not the one the fragment is
            // attached to.
            val listView = ListView(activity)
            listView.setSelector(R.drawable.listview_selector);
            listView.overScrollMode = View.OVER_SCROLL_ALWAYS
            val shape = GradientDrawable().apply {
                setColor(Color.parseColor("#ababab"))
            }
            listView.divider = shape
            // The divider is 0.5 dp, truncated to whole pixels. At density 2.0 this gives 1 px,
            // but at density 1.0 or 1.5 it gives 0, so no divider shows.
            listView.dividerHeight = (0.5 * activity.resources.displayMetrics.density).toInt()
            listView.adapter = GalleryAppListArrayAdapter(activity, categoryName, galleryApplicationList)
            listView.setOnItemClickListener { _, view, position, id ->

            }
            return listView
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
