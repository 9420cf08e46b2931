/*
 * Lets the user choose what one header or footer slot of an export shows: an editable title, the
 * current date and time, or a page number. The slot comes from the header flag and position passed
 * in. Its (type, value) pair lives in the exportConfig of an ExportSettingsViewModel shared
 * through the given ViewModelStoreOwner. onCreateView binds the views; onActivityCreated then
 * fetches the view model, restores the stored choice and adds listeners that write every change
 * back through setValue.
 */
package com.zoho.creator.ui.report.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.zoho.creator.ui.base.ViewModelEvent

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlin.Pair
import kotlin.Unit

class ExportHeaderSettingsFragment() : Fragment() {

    private lateinit var viewModelStoreOwner: ViewModelStoreOwner
    var isHeader: Boolean = false
        private set
    /**
     * Key into the headers or footers map of exportConfig that picks this fragment's slot.
     */
    lateinit var position: String
        private set

    /**
     * Only this constructor sets viewModelStoreOwner and position. onActivityCreated and the
     * getters read both, so an instance made with the empty constructor fails on first access.
     */
    constructor(viewModelStoreOwner: ViewModelStoreOwner, isHeader: Boolean, position: String) : this() {
        this.viewModelStoreOwner = viewModelStoreOwner
        this.isHeader = isHeader
        this.position = position
    }

    private lateinit var headerChoiceRadioGroup :RadioGroup
    private lateinit var titleEditTextLayout :ViewGroup
    private lateinit var titleEditText: EditText
    private lateinit var dateValueLayout :ViewGroup
    private lateinit var dateValueTextView: TextView
    private lateinit var pageValueLayout:ViewGroup

    private lateinit var viewModel:ExportSettingsViewModel

    companion object{
        @SuppressLint("SimpleDateFormat")
        private val dateFormat = SimpleDateFormat("dd MMM yyyy, HH:mm a")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentLayout = inflater.inflate(R.layout.printexport_headersettings_layout, container, false)
        // Views are bound only when inflation returns a layout, and the lateinit fields stay unset
        // otherwise.
        if(fragmentLayout != null) {
            headerChoiceRadioGroup = fragmentLayout.findViewById(R.id.header_choice_radiogroup)
            val titleChoiceRadioButton = fragmentLayout.findViewById<RadioButton>(R.id.choice_title)
            titleEditTextLayout = fragmentLayout.findViewById(R.id.title_edittext_layout)
            titleEditText = fragmentLayout.findViewById(R.id.title_edittext)
            val dateChoiceRadioButton = fragmentLayout.findViewById<RadioButton>(R.id.choice_date)
            val pageNumberChoiceRadioButton = fragmentLayout.findViewById<RadioButton>(R.id.choice_pagenumber)
            dateValueLayout = fragmentLayout.findViewById(R.id.date_value_layout)
            pageValueLayout = fragmentLayout.findViewById(R.id.page_value_layout)
            dateValueTextView = fragmentLayout.findViewById(R.id.date_textview)
        }
        return fragmentLayout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(viewModelStoreOwner).get(ExportSettingsViewModel::class.java)
        // Only the title box is hidden up front; the date or page layout is made visible below
        // when that type is restored.
        titleEditTextLayout.visibility = View.GONE
        // A slot with no stored entry gives type "", falls to -1, and check(-1) leaves no radio
        // button selected.
        val selectedRadioButtonId = when(getType()){
            "title" -> {
                titleEditText.setText(getValue())
                titleEditTextLayout.visibility = View.VISIBLE
                R.id.choice_title
            }
            "date" -> {
                dateValueLayout.visibility = View.VISIBLE
                dateValueTextView.setText(getValue())
                R.id.choice_date
            }
            "page" -> {
                pageValueLayout.visibility = View.VISIBLE
                R.id.choice_pagenumber
            }
            else -> {
                -1
            }
        }
        // The saved button is checked before the listener is attached, so restoring does not call
        // setValue. Otherwise a stored date would be overwritten with a fresh timestamp.
        headerChoiceRadioGroup.check(selectedRadioButtonId)
        headerChoiceRadioGroup.setOnCheckedChangeListener { group, checkedId ->
            titleEditTextLayout.visibility = View.GONE
            dateValueLayout.visibility = View.GONE
            pageValueLayout.visibility = View.GONE
            if(checkedId == R.id.choice_date){
                // The date is taken at the moment of selection and stored as formatted text, so it
                // does not update later.
                val date = dateFormat.format(Calendar.getInstance().time)
                dateValueLayout.visibility = View.VISIBLE
                dateValueTextView.setText(date)
                setValue(Pair("date",date))
            }else if(checkedId == R.id.choice_pagenumber){
                pageValueLayout.visibility = View.VISIBLE
                // The page choice stores this localized label as its value.
                val pageValue = getString(R.string.report_export_settings_label_header_pagevalue)
                setValue(Pair("page",pageValue))
            }else if(checkedId == R.id.choice_title){
                titleEditTextLayout.visibility = View.VISIBLE
                // Switching back to title reuses whatever text is already in the box.
                val title = titleEditText.text.toString()
                setValue(Pair("title",title))
            }
        }

        titleEditText.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Text is saved only while title is checked, so editing the hidden box never
                // replaces a stored date or page value.
                if(headerChoiceRadioGroup.checkedRadioButtonId == R.id.choice_title) {
                    val title = titleEditText.text.toString()
                    setValue(Pair("title",title))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    // Stores the chosen (type, value) pair for this header/footer slot and notifies observers
    private fun setValue(value:Pair<String,String>){
        // isHeader selects which map of exportConfig receives the pair at position.
        if(isHeader){
            viewModel.exportConfig.setHeader(position,value)
        }else{
            viewModel.exportConfig.setFooter(position,value)
        }
        // A new event object is posted on each call, so observers are told of every change, even a
        // repeated one.
        viewModel.headerFooterUpdated.value = ViewModelEvent(Unit)
    }

    private fun getValue():String{
        return if (isHeader) {
            // A missing slot returns "" instead of null.
            viewModel.exportConfig.headers.get(position)?.second?:return ""
        } else {
            viewModel.exportConfig.footers.get(position)?.second?:return ""
        }
    }

    private fun getType():String{
        return if (isHeader) {
            // The type is read from the same map and slot as getValue, and a missing entry also
            // yields "".
            viewModel.exportConfig.headers.get(position)?.first?:return ""
        } else {
            viewModel.exportConfig.footers.get(position)?.first?:return ""

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
