/*
 * Shows a bottom sheet picker for one form field value: a country name for address fields, a name
 * prefix for name fields, or a dial code for phone number fields, chosen from the record value's
 * field type in the secondary constructor. onCreateView reads the current selection from the
 * record value, fills a full list and a working list, and binds either a dial-code adapter or a
 * string adapter to the list view; setListeners then wires up search, item clicks and keyboard
 * handling. Typing refilters the working list from the full list, and tapping an item writes it
 * into the record value and dismisses the sheet. onDismiss then hands the record value back to the
 * owning form fragment through the callback that matches the field type.
 */
package com.zoho.creator.ui.form

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.form.view.BottomSheetChoiceListView
import java.text.Normalizer
import java.util.Locale

class BottomSheetListFragment() : BottomSheetDialogFragment() {
    private var mActivity: Activity? = null
    private var fragmentView: View? = null
    /**
     * Screen density, used to turn offset into pixels for the sheet's peek height.
     */
    private var scale = 0f
    /**
     * Working list given to the string adapter; allChoiceList keeps every option so each search
     * can rebuild this list from the start.
     */
    private var choiceList = mutableListOf<String>()
    private var allChoiceList = mutableListOf<String>()
    private var selChoice = ""
    /**
     * Working list for the dial-code adapter; allCountriesList keeps every country so each
     * dial-code search restarts from the full set.
     */
    private var countryList = mutableListOf<Country>()
    private val allCountriesList = mutableListOf<Country>()
    private var adapter: CountrySpinnerAdapter? = null
    private var dialCodeAdapter: PhoneNumberSpinnerAdapter? = null
    private var searchLayout: LinearLayout? = null
    var searchEditText: ZCCustomEditText? = null
        private set
    private var bottomSheetListView: BottomSheetChoiceListView? = null
    private var cancelSheetTextView: ZCCustomTextView? = null
    private var titleTextView: ZCCustomTextView? = null
    /**
     * Peek height before density scaling; at a density of 2.0 the sheet peeks at 1000 pixels.
     */
    private var offset = 500
    private var bottomSheet: FrameLayout? = null
    private var noChoiceAvailableLayout: LinearLayout? = null
    private var fragment: FormFragment? = null
    private var recordValue: ZCRecordValue? = null
    private var field: ZCField? = null
    private var fieldType: ZCFieldType? = null
    /**
     * At most one of these three flags is set, by the secondary constructor; if none is set, no
     * list is filled and onDismiss sends no callback.
     */
    private var isNamePrefix = false
    private var isCountry = false
    private var isDialCode = false
    private var selectedDialCode: Country? = null

    /**
     * Assigned only in onCreateDialog, so it must not be read before the dialog is created.
     */
    lateinit var bottomSheetDialog: Dialog
    /**
     * Stays null until the dialog's show listener runs, so code that expands the sheet relies on
     * the sheet having been shown first.
     */
    private var behavior: BottomSheetBehavior<*>? = null
    private var softKeyboardHandledLinearLayout: SoftKeyboardHandledLinearLayout? = null
    private var extraView: View? = null

    /**
     * A non-null record value must carry a field, because its type is read with a non-null
     * assertion. An instance made with the no-argument constructor has no record value, so
     * onCreateView returns no view for it.
     */
    constructor(fragment: FormFragment?, recordValue: ZCRecordValue?) : this() {
        this.fragment = fragment
        this.recordValue = recordValue
        if (recordValue != null) {
            field = recordValue.field
            fieldType = this.field!!.type
            if (fieldType === ZCFieldType.NAME) {
                isNamePrefix = true
            } else if (fieldType === ZCFieldType.ADDRESS) {
                isCountry = true
            } else if (fieldType === ZCFieldType.PHONE_NUMBER) {
                isDialCode = true
            }
        }
    }

    fun isDialCode(): Boolean {
        return isDialCode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(
            R.layout.bottom_sheet_layout,
            container,
            false
        )
        mActivity = activity
        Settings.System.getFloat(
            mActivity!!.contentResolver, Settings.System.FONT_SCALE, 1.0f
        )
        scale = mActivity!!.resources.displayMetrics.density
        // Views are bound before the record value check, so they exist even when no content view
        // is returned.
        initViews()
        if (recordValue == null) {
            return null
        }
        if (field != null) {
            titleTextView!!.text = field!!.displayName
        }
        // The current selection is read before the adapters are built so each adapter can be given
        // the selected entry.
        selChoice = getSelectedChoice()
        selectedDialCode = selectedDialCode()

        // Countries come from a string array resource; this branch does not change the search
        // layout's visibility, so it keeps its inflated state.
        if (isCountry) {
            val countryNames = resources.getStringArray(R.array.countrylist)
            for (i in countryNames.indices) {
                choiceList.add(countryNames[i])
                allChoiceList.add(countryNames[i])
            }

        } else if (isNamePrefix) {
            val prefixValues = field!!.getPrefixValues()
            val size = prefixValues.size
            for (i in 0 until size) {
                choiceList.add(prefixValues[i].value)
                allChoiceList.add(prefixValues[i].value)
            }

            // The search box appears only when there are more than ten prefixes: eleven show it,
            // ten hide it.
            if (choiceList.size > 10) {
                searchLayout!!.visibility = View.VISIBLE
            } else {
                searchLayout!!.visibility = View.GONE

            }
        } else if (isDialCode) {
            // The list follows the order of the allowed codes. Each code adds the first country
            // whose code matches it ignoring case, so unknown codes are skipped and a code
            // repeated in the allowed list is added twice.
            if (field!!.getAllowedCountries().size > 0) {
                for (code in field!!.getAllowedCountries()) {
                    for (country in ZCCountries.COUNTRIES) {
                        if (code.equals(country.code, true)) {
                            countryList.add(country)
                            allCountriesList.add(country)
                            break
                        }
                    }
                }
                if (countryList.size > 10) {
                    searchLayout!!.visibility = View.VISIBLE
                } else {
                    searchLayout!!.visibility = View.GONE

                }
            } else {
                // With no restriction every known country is listed, and the search layout keeps
                // its inflated visibility.
                for (country in ZCCountries.COUNTRIES) {
                    countryList.add(country)
                    allCountriesList.add(country)
                }
            }


        }

        // Both adapters get the working list, so later searches refill them in place instead of
        // replacing the adapter.
        if (isDialCode) {
            dialCodeAdapter = PhoneNumberSpinnerAdapter(
                requireContext(),
                countryList,
                selectedDialCode
            )
            bottomSheetListView!!.adapter = dialCodeAdapter
        } else {
            adapter = CountrySpinnerAdapter(
                requireContext(), choiceList, selChoice
            )
            bottomSheetListView!!.adapter = adapter
        }

        setListeners()
        return fragmentView
    }

    private fun initViews() {
        searchLayout = fragmentView!!.findViewById(R.id.search_layout)
        searchEditText = fragmentView!!.findViewById(R.id.search_edit_Text)
        noChoiceAvailableLayout = fragmentView!!.findViewById(R.id.no_choice_available_layout)
        bottomSheetListView = fragmentView!!.findViewById(R.id.bottom_sheet_list_view)
        cancelSheetTextView = fragmentView!!.findViewById(R.id.cancel_text_view)
        titleTextView = fragmentView!!.findViewById(R.id.titleTextView)
        softKeyboardHandledLinearLayout = fragmentView!!.findViewById(R.id.layoutForListViewLookUpSingleSelect)
        extraView = fragmentView!!.findViewById(R.id.keyboardView)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        bottomSheetDialog = super.onCreateDialog(savedInstanceState)

        // The bottom sheet container is only reachable once the dialog is shown, so the behavior
        // and peek height are set here rather than at creation.
        bottomSheetDialog.setOnShowListener { dialog ->
            bottomSheet = (dialog as BottomSheetDialog).findViewById(R.id.design_bottom_sheet)
            behavior= BottomSheetBehavior.from<FrameLayout?>(bottomSheet!!)
            behavior!!.peekHeight = (offset * scale).toInt()
        }

        return bottomSheetDialog
    }

    private fun setListeners() {

        searchEditText!!.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Expands the sheet 100 ms after the search box gains focus; behavior must already
                // be set by the show listener at that point.
                Handler().postDelayed({
                    behavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                }, 100)

            }
        }
        // Every text change refilters from the full list, picking the dial-code search or the
        // string search by field type.
        searchEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (isDialCode) {
                    performDialCodeSearch()
                } else {
                    performSearch()
                }
            }
        })
        // Any editor action just hides the keyboard and returns true, so the action is treated as
        // handled.
        searchEditText!!.setOnEditorActionListener { v, actionId, event ->
            val imm = mActivity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(searchEditText!!.windowToken, 0)
            true
        }
        cancelSheetTextView!!.setOnClickListener { dismiss() }

        // The spacer below the list tracks the keyboard only while the search box has focus.
        // Hiding the keyboard clears that focus, so the next tap on the box fires the focus
        // listener and expands the sheet again.
        softKeyboardHandledLinearLayout!!.setOnSoftKeyboardVisibilityChangeListener(object : SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener {
            override fun onSoftKeyboardShow() {
                if (searchEditText!!.hasFocus()) {
                    showExtraView(true)
                }
            }

            override fun onSoftKeyboardHide() {
                if (searchEditText!!.hasFocus()) {
                    searchEditText!!.clearFocus()
                }
                showExtraView(false)
            }
        })

        bottomSheetListView!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            if (fragment != null) {
                // The owning form is told, through setExitFormWithAlert(true), before the new
                // value is applied.
                fragment!!.setExitFormWithAlert(true)
            }
            if (isDialCode) {
                // For dial codes, the record value gets both the dial code and the region code,
                // and only when the adapter reports a checked item; the sheet is dismissed either
                // way.
                dialCodeAdapter!!.toggleChecked(position)
                selectedDialCode = dialCodeAdapter!!.getCheckedItem()
                if (selectedDialCode != null) {
                    recordValue!!.dialCode = selectedDialCode!!.dialCode
                    recordValue!!.setselectedRegionCode(selectedDialCode!!.code)
                }
                dismiss()
            } else {
                adapter!!.toggleChecked(position)
                // The checked string becomes the country or prefix value, depending on the flag;
                // dismissing afterwards triggers the callback in onDismiss.
                selChoice = adapter!!.getCheckedItem()
                if (isCountry) {
                    recordValue!!.setCountryValue(selChoice)

                } else if (isNamePrefix) {
                    recordValue!!.setPrefixValue(selChoice)
                }
                dismiss()
            }
        }

    }

    private fun getSelectedChoice(): String {
        // For dial-code fields neither branch runs, and selChoice is returned unchanged.
        if (isCountry) {
            selChoice = recordValue!!.getCountryValue()
        } else if (isNamePrefix) {
            selChoice = recordValue!!.getPrefixValue()
        }
        return selChoice
    }

    fun selectedDialCode(): Country? {
        // Public, and also stores the result in selectedDialCode. onCreateView calls it for every
        // field type, so recordValue must be non-null here.
        selectedDialCode = ZCFormUtil.getCountryFromRegionCode(
            recordValue!!.getselectedRegionCode())
        return selectedDialCode
    }


    /**
     * @param stringWithDiacriticas string with diacritics like "À, Á, Â, à, á, â, Ä" etc.
     * @return string without diacritics like "a"
     */
    fun stripDiacriticasForNormalizedString(stringWithDiacriticas: String): String {
        // Input already in NFD form is returned as it is, together with any combining marks it
        // holds. Any other input is decomposed, for example "é" into "e" plus a combining acute,
        // and the marks are removed to give "e".
        var strippedString = stringWithDiacriticas
        val isNormalized = Normalizer.isNormalized(stringWithDiacriticas, Normalizer.Form.NFD)
        if (!isNormalized) {
            val normalized = Normalizer.normalize(stringWithDiacriticas, Normalizer.Form.NFD)
            val pattern = "\\p{InCombiningDiacriticalMarks}+".toRegex()
            strippedString = pattern.replace(normalized, "")
        }
        return strippedString
    }

    fun performSearch() {
        // The working list is first restored from the full list, then filtered through a copy into
        // filteredList, which replaces the adapter's contents.
        val originalSearchText = searchEditText!!.text.toString()
        choiceList.clear()
        val size = allChoiceList.size
        for (i in 0 until size) {
            choiceList.add(allChoiceList[i])
        }
        val copy: MutableList<String> = ArrayList()
        copy.addAll(choiceList)
        val filteredList: MutableList<String> = ArrayList()
        // Country matching ignores both accents and case on each side, so "aland" matches "Åland";
        // prefix matching below ignores case only.
        if (isCountry) {
            var searchText = originalSearchText
            searchText = stripDiacriticasForNormalizedString(searchText)
            searchText = searchText.lowercase(Locale.getDefault())
            for (copyString in copy) {
                var copyValue = copyString
                copyValue = stripDiacriticasForNormalizedString(copyValue)
                copyValue = copyValue.lowercase(Locale.getDefault())
                if (copyValue.contains(searchText)) {
                    filteredList.add(copyString)
                }
            }
        } else {
            val listSize = copy.size
            for (i in 0 until listSize) {
                val choiceValueLowerCase =
                    copy[i].lowercase(Locale.getDefault())
                val searchTextLowerCase =
                    originalSearchText.lowercase(Locale.getDefault())
                // An empty search text is contained in every value, so clearing the box shows
                // every option again.
                val containsText = choiceValueLowerCase.contains(searchTextLowerCase)
                if (containsText) {
                    filteredList.add(copy[i])
                }
            }
        }
        adapter!!.clear()
        adapter!!.addAll(filteredList)
        adapter!!.notifyDataSetChanged()
        // The "no choice" layout is shown only when nothing matches.
        if (filteredList.size == 0) {
            noChoiceAvailableLayout!!.visibility = View.VISIBLE
        } else {
            noChoiceAvailableLayout!!.visibility = View.GONE
        }
    }

    fun performDialCodeSearch() {
        // Same rebuild-then-filter steps as performSearch, applied to countries and the dial-code
        // adapter.
        val originalSearchText = searchEditText!!.text.toString()
        countryList.clear()
        val size = allCountriesList.size
        for (i in 0 until size) {
            countryList.add(allCountriesList[i])
        }
        val copy: MutableList<Country> = ArrayList()
        copy.addAll(countryList)
        val filteredList: MutableList<Country> = ArrayList()
        val listSize = copy.size
        for (i in 0 until listSize) {
            val choiceValueLowerCase =
                copy[i].name.lowercase(Locale.getDefault())
            val searchTextLowerCase =
                originalSearchText.lowercase(Locale.getDefault())
            // Dial codes are matched against the raw text, so typing "44" keeps any country whose
            // dial code contains "44", even if its name does not match.
            val containsDialCode = copy[i].dialCode.contains(originalSearchText)

            val containsText =
                choiceValueLowerCase.contains(searchTextLowerCase) || containsDialCode
            if (containsText) {
                filteredList.add(copy[i])
            }
        }
        dialCodeAdapter!!.clear()
        dialCodeAdapter!!.addAll(filteredList)
        dialCodeAdapter!!.notifyDataSetChanged()
        if (filteredList.size == 0) {
            noChoiceAvailableLayout!!.visibility = View.VISIBLE
        } else {
            noChoiceAvailableLayout!!.visibility = View.GONE
        }
    }

    /**
     * Runs on every dismissal, including the cancel button, so the form's callback gets the record
     * value whether or not a choice was made. A non-null fragment is required whenever one of the
     * type flags is set.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        if (isCountry) {
            fragment!!.countrySelectedCallBack(recordValue!!)
        } else if (isNamePrefix) {
            fragment!!.prefixSelectedCallBack(recordValue!!)
        } else if (isDialCode) {
            fragment!!.dialCodeSelectedCallBack(recordValue!!)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the string adapter is reattached here; the dial-code adapter is not reassigned on a
        // configuration change.
        if (bottomSheetListView != null && adapter != null) {
            bottomSheetListView!!.adapter = adapter
        }
    }

    fun showExtraView(showExtraView: Boolean) {
        // The height is recomputed on each show, because the keyboard height can differ between
        // shows.
        if (showExtraView) {
            setHeightForExtraView()
            extraView!!.visibility = View.VISIBLE
        } else {
            extraView!!.visibility = View.GONE
        }
    }

    fun setHeightForExtraView(){
        val r = Rect()
        // The keyboard height is the root view height minus the bottom of the visible window area,
        // less the navigation bar. For example, a root of 2000 px, a visible bottom of 1200 px and
        // a 100 px bar give a 700 px spacer.
        fragmentView!!.getWindowVisibleDisplayFrame(r)
        val screenHeight: Int = fragmentView!!.rootView.height
        var keypadHeight = screenHeight - r.bottom

        // for navigation bar
        keypadHeight -=  ZCBaseUtil.getNavigationBarHeight(mActivity)

        // The cast needs extraView to sit directly inside a RelativeLayout.
        val params = extraView!!.layoutParams as RelativeLayout.LayoutParams
        params.height = keypadHeight
        extraView!!.layoutParams = params
    }
}
