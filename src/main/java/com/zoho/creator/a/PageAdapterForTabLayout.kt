/*
 * Feeds a fixed list of fragments to a ViewPager, one page per fragment in list order; only the
 * visible page is resumed.
 */
package com.zoho.creator.a

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/** The pages of a tab layout, one fragment each. */
class PageAdapterForTabLayout(fragmentManager: FragmentManager, private val fragmentList: List<Fragment>) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = fragmentList.size

    override fun getItem(position: Int): Fragment = fragmentList[position]
}
