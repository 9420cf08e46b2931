/*
 * Drives the custom recycler list under Robolectric with a section adapter that pins headers and
 * has swipe menus, and with expandable adapters that toggle groups. Every test starts from the
 * list built in the field initializers, measured and laid out at 400x300, so the row positions in
 * the comments follow from the fixed heights of 50px for headers and 100px for items. The header
 * tests scroll, draw the list into a bitmap, and then read the pinned header back from the
 * adapter's sticky-header builder. The swipe test calls the touch-helper callback directly and
 * lays the list out again before it reads the row's menu state.
 */
package com.zoho.creator.customviews.customrecyclerview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.customviews.customrecyclerview.expandablerecycler.ExpandableItemPositionInfo
import com.zoho.creator.customviews.customrecyclerview.expandablerecycler.ExpandableRecyclerAdapter
import com.zoho.creator.customviews.customrecyclerview.impl.SwipeMenuItemImpl
import com.zoho.creator.customviews.customrecyclerview.impl.SwipeMenuViewImpl
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuItem
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SectionListTest {

    /** Sections of items; headers are 50px high and items 100px, each item with a right "Delete" menu. */
    private class SectionsAdapter(private val sections: List<Pair<String, List<String>>>) :
        AbstractSectionBaseAdapter<CustomBaseViewHolder, String, String>() {
        /**
         * Holds the data of each right-menu item that gets clicked, in click order; the swipe test
         * expects exactly one entry.
         */
        val clickedMenuData = mutableListOf<Any?>()

        override fun isSectionBasedAdapter() = true
        /**
         * Turns on the pinned section header that pinnedHeaderText later asks the sticky-header
         * builder for.
         */
        override fun getShouldPinHeader() = true
        override fun getSectionCount() = sections.size
        /**
         * With the sections given below this is 3, 2 and 1, so the flat list has 3 header rows and
         * 6 item rows.
         */
        override fun getItemCountForSection(sectionNumber: Int) = sections[sectionNumber].second.size

        override fun onCreateViewHolderForSection(parent: ViewGroup, viewType: Int): CustomBaseViewHolder {
            // The fixed 50px height is what the header geometry in the first test assumes.
            val header = TextView(parent.context).apply { layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50) }
            // Header rows use the holder without swipe, so they carry no menu.
            return CustomBaseViewHolderWithoutSwipe(header)
        }

        override fun onBindViewHolderForSection(holder: CustomBaseViewHolder, sectionNumber: Int) {
            (holder.itemView as TextView).text = sections[sectionNumber].first
        }

        override fun onCreateViewHolderForItem(parent: ViewGroup, viewType: Int): CustomBaseViewHolder {
            // Item rows are 100px high, and this SwipeMenuLayout serves both as the row view and
            // as the swipe layout given to the holder.
            val layout = SwipeMenuLayout(parent.context).apply { layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100) }
            val menu = SwipeMenuViewImpl(parent.context).apply { addView(SwipeMenuItemImpl(context).apply { textView.text = "Delete" }) }
            // The menu is added with swipe position 3, and the bind step and the swipe test reach
            // it through mRightMenuLayout, so the two must agree.
            layout.addView(menu, SwipeMenuLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { setPositionForSwipe(3) })
            // The row's label is the layout's second child, and onBindViewHolderForItem finds it
            // by index 1; adding it before the menu would change that index.
            layout.addView(TextView(parent.context))
            layout.onItemClickListener = object : SwipeMenuLayout.OnSwipeMenuItemClickListener {
                override fun onLeftMenuItemClick(view: SwipeMenuView, menuItem: SwipeMenuItem<*>) {}
                // Only right-menu clicks are recorded, because the rows have no left menu.
                override fun onRightMenuItemClick(view: SwipeMenuView, menuItem: SwipeMenuItem<*>) {
                    clickedMenuData.add(menuItem.data)
                }
            }
            return CustomBaseViewHolder(layout, layout)
        }

        override fun onBindViewHolderForItem(holder: CustomBaseViewHolder, sectionNumber: Int, position: Int) {
            // Every item holder is built with a swipe layout in onCreateViewHolderForItem, so the
            // non-null assertion holds for item rows.
            val layout = holder.mSwipeMenuLayout!!
            (layout.getChildAt(1) as TextView).text = sections[sectionNumber].second[position]
            (layout.mRightMenuLayout!!.getChildAt(0) as SwipeMenuItemImpl).dataObj = sections[sectionNumber].second[position]
        }
    }

    /**
     * The flat adapter positions are A 0, a1 1, a2 2, a3 3, B 4, b1 5, b2 6, C 7, c1 8.
     */
    private val adapter = SectionsAdapter(listOf("A" to listOf("a1", "a2", "a3"), "B" to listOf("b1", "b2"), "C" to listOf("c1")))
    private val layoutManager = CustomLinearLayoutManager(RuntimeEnvironment.getApplication(), RecyclerView.VERTICAL, false)
    private val list = CustomRecyclerView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build()).apply {
        // With no item animator, changes apply at once, so the layout after a swipe already shows
        // the final state.
        itemAnimator = null
        layoutManager = this@SectionListTest.layoutManager
        adapter = this@SectionListTest.adapter
        // One layout pass here creates view holders before any test asks for them by position.
        layOut()
    }

    private fun RecyclerView.layOut() {
        // Exact 400x300 measure specs: with 50px and 100px rows, the first layout shows A, a1, a2
        // and the top half of a3.
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 300)
    }

    /**
     * Asks the sticky-header builder which header it would pin at the current offset; the !!
     * expects one after any scroll.
     */
    private fun pinnedHeaderText() =
        (adapter.stickyHeaderLayoutBuilder.getStickerHeaderData(list, layoutManager, null)!!.headerView as TextView).text

    private fun scrollAndDraw(dy: Int) {
        list.scrollBy(0, dy)
        // Drawing into an off-screen 400x300 bitmap after each scroll makes the list draw its
        // pinned header at the new offset.
        list.draw(Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)))
    }

    /** Whether a touch-down at y reached the rows (the pinned header keeps the ones on it). */
    private fun touchReachesRows(y: Float): Boolean {
        val now = SystemClock.uptimeMillis()
        // The down event is sent at x=200, and the result is whether the list consumed it.
        return list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200f, y, 0))
    }

    @Test
    fun pinsTheSectionHeaderOfTheFirstVisibleRow() {
        // Rows: A 0-50, a1 50-150, a2 150-250, a3 250-350, B 350-400, b1 400-500, ...
        scrollAndDraw(120)
        // At offset 120 the top of the window lies inside a1 (50-150), which belongs to section A.
        assertEquals("A", pinnedHeaderText())
        // y=25 falls inside the 50px pinned header, so the touch stops there.
        assertFalse(touchReachesRows(25f))
        // B's header now sits 20px below the top and pushes the pinned header 30px up.
        scrollAndDraw(210)
        // At offset 330, B (350-400) sits at 20-70 on screen and pushes the pinned header to
        // -30..20, so y=25 now lands on a row.
        assertTrue(touchReachesRows(25f))
        // y=10 is still inside the header's visible strip, 0-20.
        assertFalse(touchReachesRows(10f))
        scrollAndDraw(40)
        // At offset 370, B's header starts at -20 and b1 follows it, so B is pinned.
        assertEquals("B", pinnedHeaderText())
    }

    @Test
    fun leftSwipeOpensTheRightMenuUntilAnotherRowIsTouched() {
        // Adapter position 2 is a2 in the flat order.
        val holder = list.findViewHolderForAdapterPosition(2) as CustomBaseViewHolder
        // Calls onSwiped directly instead of replaying a drag; a LEFT swipe is expected to open
        // the right menu.
        CustomItemTouchHelperCallback(list).onSwiped(holder, ItemTouchHelper.LEFT)
        // A layout pass applies the swipe result to the bound row.
        list.layOut()
        // The holder is fetched again because the layout pass may bind position 2 to a different
        // holder.
        val layout = (list.findViewHolderForAdapterPosition(2) as CustomBaseViewHolder).mSwipeMenuLayout!!
        // The test expects state 3 while the right menu is open and state 1 after another row is
        // touched.
        assertEquals(3, layout.mSwipeMenuState)
        assertEquals(View.VISIBLE, layout.mRightMenuLayout!!.visibility)
        // The click goes to onRightMenuItemClick, which records the item's bound data.
        layout.mRightMenuLayout!!.getChildAt(0).performClick()
        assertEquals(listOf<Any?>("a2"), adapter.clickedMenuData)

        // A touch on a3 (250-300) closes a2's menu.
        val now = SystemClock.uptimeMillis()
        // y=270 lies on a3, which spans 250-350 and is visible up to 300.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200f, 270f, 0))
        // Touching another row clears the adapter's swiped position.
        assertEquals(RecyclerView.NO_POSITION, adapter.swipedItemViewHolderPosition)
        assertEquals(1, layout.mSwipeMenuState)
    }

    @Test
    fun anExpandableAdapterSetOnItsListAgainAndOnASecondListStillCountsTheRowsInserted() {
        // Kept mutable so a group can be added after the adapter is attached.
        val groups = mutableListOf(2, 1)
        val expandable = object : ExpandableRecyclerAdapter() {
            override fun getGroupCount() = groups.size
            override fun getChildCountInGroup(groupIndex: Int) = groups[groupIndex]
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, positionInfo: ExpandableItemPositionInfo) {}
        }
        // The adapter is attached, detached, attached again, and then attached to a second list;
        // its row count must survive all four steps.
        list.adapter = expandable
        list.adapter = null
        list.adapter = expandable
        CustomRecyclerView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build()).adapter = expandable
        // 5 rows = 2 group rows + 2 + 1 children, so both groups start with their children
        // counted.
        assertEquals(5, expandable.itemCount)
        groups.add(1)
        // The new group with its one child adds 2 rows starting at row 5, so the count becomes 7.
        expandable.notifyItemRangeInserted(5, 2)
        assertEquals(7, expandable.itemCount)
    }

    @Test
    fun twoGroupsCollapsedBeforeTheListLaysOutAgainRemoveTheRowsOfBoth() {
        // 3 groups of 2 children give 9 rows to start with.
        val expandable = object : ExpandableRecyclerAdapter() {
            override fun getGroupCount() = 3
            override fun getChildCountInGroup(groupIndex: Int) = 2
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, positionInfo: ExpandableItemPositionInfo) {}
        }
        list.adapter = expandable
        // The list lays out once here; both toggles then run with no layout between them.
        list.layOut()
        var rows = expandable.itemCount
        // The observer subtracts every removed range, so rows follows what observers were told.
        expandable.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { rows -= itemCount }
        })
        // Rows: group 0, its two children, group 1, ... The second tap finds group 1 at row 1 once group 0 has closed.
        expandable.toggleGroup(0)
        // With group 0 closed, the rows are group 0 then group 1, so group 1 is at row 1.
        expandable.toggleGroup(1)
        // 9 - 2 - 2 = 5 once both groups have collapsed.
        assertEquals(5, rows)
        // The adapter's own count must match the removals it notified.
        assertEquals(rows, expandable.itemCount)
    }
}
