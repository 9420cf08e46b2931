package com.zoho.creator.a

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zoho.bookings.a.R
import com.zoho.creator.framework.model.components.ZCApprovalTask
import com.zoho.creator.framework.model.components.ZCApprovalTaskList
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter

class ApprovalTasksListAdapter(context: Context, taskList: ArrayList<ZCApprovalTaskList>) : SectionedBaseAdapter() {
    private val context = context
    private var taskList = taskList
    /**
     * Reassigned on every getItemView call. It only refers to the holder of the row currently
     * being bound.
     */
    private var itemHolder: ItemViewHolder? = null
    /**
     * Section headers show the full weekday and date in the device's default locale, for example
     * "Monday, Jan 05 2024".
     */
    private var df = SimpleDateFormat("EEEE, MMM dd yyyy", Locale.getDefault())
    private val dip = context.resources.displayMetrics.density

    // Task at the given position within a section
    override fun getItem(section: Int, position: Int): ZCApprovalTask {
        return taskList.get(section).getTasks().get(position)
    }

    // One section per task list
    override fun getSectionCount(): Int {
        return taskList.size
    }

    // return Count of Tasks for each section
    override fun getCountForSection(section: Int): Int {
        return taskList.get(section).getTasks().size
    }

    /**
     * Every item reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(section: Int, position: Int): Long {
        return 0
    }

    override fun getItemView(section: Int, position: Int, convertView: View?, parent: ViewGroup): View {
        var rowLayout = convertView
        if (rowLayout == null) {
            val inflater = LayoutInflater.from(context)
            rowLayout = inflater.inflate(R.layout.approval_tasks_row_layout, null)
            itemHolder = ItemViewHolder()

            itemHolder?.parentLayout = rowLayout?.findViewById(R.id.parent_layout)
            itemHolder?.parentLayout?.background = ZCBaseUtil.getRippleDrawableWithThemeColor(context, null, 0.3f)
            itemHolder?.submitter = rowLayout?.findViewById(R.id.submitter_textview)
            itemHolder?.displayName = rowLayout?.findViewById(R.id.form_name_textview)
            itemHolder?.hours = rowLayout?.findViewById(R.id.hours_textview)
            itemHolder?.values = rowLayout?.findViewById(R.id.values_textview)
            itemHolder?.statusView = rowLayout?.findViewById(R.id.approval_status_indicator)

            itemHolder?.statusView?.visibility = View.VISIBLE

            // The 42dp start padding leaves room for the status indicator at the row's start.
            itemHolder?.submitter?.setPaddingRelative((42 * dip).toInt(), 0, (16 * dip).toInt(), 0)
            itemHolder?.values?.setPaddingRelative((42 * dip).toInt(), 0, (16 * dip).toInt(), 0)


            // The holder is stored on the row so a recycled convertView can reuse its looked-up
            // views without calling findViewById again.
            rowLayout?.setTag(itemHolder)

        } else {
            // A recycled row keeps whatever visibility and padding it was last given. Every
            // binding step below overwrites those properties before reuse.
            itemHolder = rowLayout?.tag as ItemViewHolder?
        }


        val task = getItem(section, position)
        itemHolder?.submitter?.text = task.submitter
        itemHolder?.displayName?.text = task.displayName
        val hoursTxt = get12Hours(task.hours)
        itemHolder?.hours?.text = hoursTxt

        var valuesTxt = ""

        // Lists of one to three values are joined with ", " into the single values line.
        if (task.fieldValues.isNotEmpty()) {
            when (task.fieldValues.size) {
                1 -> {
                    valuesTxt = getTextForValues(task.fieldValues.get(0))
                    itemHolder?.values?.text = valuesTxt
                }
                2 -> {

                    val val1 = getTextForValues(task.fieldValues.get(0))
                    valuesTxt = val1 + ", " + getTextForValues(task.fieldValues.get(1))
                    itemHolder?.values?.text = valuesTxt
                }
                3 -> {

                    val val1 = getTextForValues(task.fieldValues.get(0))
                    val val2 = getTextForValues(task.fieldValues.get(1))
                    valuesTxt = val1 + ", " + val2 + ", " + getTextForValues(task.fieldValues.get(2))
                    itemHolder?.values?.text = valuesTxt
                }
            }
        } else {
            valuesTxt = ""
            itemHolder?.values?.text = valuesTxt
        }

        // Status 1 hides the indicator and pulls the text back to 16dp. Status 4 is green, 5 is
        // red, and every other status is grey. The casts need the indicator's background to be a
        // GradientDrawable.
        itemHolder?.statusView?.visibility = View.VISIBLE
        itemHolder?.submitter?.setPaddingRelative((42 * dip).toInt(), 0, (16 * dip).toInt(), 0)
        itemHolder?.values?.setPaddingRelative((42 * dip).toInt(), 0, (16 * dip).toInt(), 0)
        when (task.status) {
            1 -> {
                itemHolder?.statusView?.visibility = View.GONE
                itemHolder?.submitter?.setPaddingRelative((16 * dip).toInt(), 0, (16 * dip).toInt(), 0)
                itemHolder?.values?.setPaddingRelative((16 * dip).toInt(), 0, (16 * dip).toInt(), 0)
            }
            2 -> {
                (itemHolder?.statusView?.background as GradientDrawable).setColor(Color.parseColor("#7C8290"))
            }
            3 -> {
                (itemHolder?.statusView?.background as GradientDrawable).setColor(Color.parseColor("#7C8290"))

            }
            4 -> {
                (itemHolder?.statusView?.background as GradientDrawable).setColor(Color.parseColor("#3BC953"))

            }
            5 -> {
                (itemHolder?.statusView?.background as GradientDrawable).setColor(Color.parseColor("#FF5A5A"))

            }
            6 -> {
                (itemHolder?.statusView?.background as GradientDrawable).setColor(Color.parseColor("#7C8290"))

            }
            7 -> {
                (itemHolder?.statusView?.background as GradientDrawable).setColor(Color.parseColor("#7C8290"))
            }
            else -> {
                (itemHolder?.statusView?.background as GradientDrawable).setColor(Color.parseColor("#7C8290"))
            }
        }

        return rowLayout
    }

    private fun get12Hours(hours: String): String {
        val strDate: String
        // Expects a time string starting "HH:mm" (at least five characters, 24-hour). "14:30"
        // gives "2:30 PM", "00:15" gives "12:15 AM", "12:05" gives "12:05 PM", and "09:05" keeps
        // its leading zero as "09:05 AM". Anything after the minutes is dropped.
        val hourDigits = hours.substring(0, 2)
        val hoursVal = Integer.parseInt(hourDigits)
        // Afternoon hours lose the leading zero through the Int round trip, so "13:00" shows as
        // "1:00", not "01:00".
        if (hoursVal > 12) {
            val hoursVal = hoursVal - 12
            val h = hoursVal.toString()
            val rem = hours.substring(2, 5)
            strDate = h + rem + " " + context.getString(R.string.calendar_label_pm)
        } else if (hoursVal == 0) {
            val rem = hours.substring(2, 5)
            strDate = "12" + rem + " " + context.getString(R.string.calendar_label_am)
        } else if (hoursVal == 12) {
            val rem = hours.substring(2, 5)
            strDate = "12" + rem + " " + context.getString(R.string.calendar_label_pm)
        } else {
            strDate = hours.substring(0, 5) + " " + context.getString(R.string.calendar_label_am)
        }
        return strDate

    }

    private fun getTextForValues(str: String): String {
        var value = ""
        var delimiter = "\$\$zcsep\$\$"
        // Field values carry a label and a value joined by this separator. Only the text after its
        // first occurrence is shown.
        var begin = str.indexOf(delimiter, 0)
        value = str.substring(begin + delimiter.length, str.length)
        return value
    }


    override fun getSectionHeaderView(section: Int, convertView: View?, parent: ViewGroup): View {
        var headerLayout = convertView
        if (headerLayout == null) {
            val inflater = LayoutInflater.from(context)
            headerLayout = inflater.inflate(
                    R.layout.list_header_approvaltasklist, null)
        }
        // Headers are disabled and unclickable so that taps on a date heading do nothing.
        headerLayout?.setClickable(false)
        headerLayout?.setEnabled(false)
        val textView = headerLayout?.findViewById(R.id.list_header_title_sectionlist) as ZCCustomTextView
        val headerTxt = taskList.get(section)
        // Each section is one task list, and its header is that list's timestamp.
        val dateTxt = df.format(headerTxt.getTimeStamp())
        textView.text = dateTxt
        return headerLayout
    }

    /**
     * Every field is null until the row's views are looked up at inflation.
     */
    inner class ItemViewHolder {
        var parentLayout: LinearLayout? = null
        var submitter: ZCCustomTextView? = null
        var displayName: ZCCustomTextView? = null
        var hours: ZCCustomTextView? = null
        var values: ZCCustomTextView? = null
        var statusView: View? = null

    }
}
