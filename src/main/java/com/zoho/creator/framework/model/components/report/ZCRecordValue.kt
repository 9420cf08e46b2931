/*
 * Holds a field's value and everything a form or report needs around it: typed parts, choices,
 * file data, AR data, errors and formatting. Choice paging runs through loadChoices and
 * loadMoreChoices, which both call fetchChoices; it asks ZOHOCreatorFormUtil.getMoreChoices for a
 * page using the global ZOHOCreator.currentComponent and currentForm, and sets a last-reached flag
 * when the page is short. Every choice function reads or replaces the one private choiceList, and
 * searchString decides whether the search flag or the plain last-reached flag counts. A search
 * returns its page from loadChoices for the caller to hand to actionsToDoneAfterLoadChoices, and
 * cancelling puts back a list such as choiceObtainedInMeta.
 */
package com.zoho.creator.framework.model.components.report

import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil

/**
 * The value of one field in a form or record. Choice fields also hold the choices fetched so far:
 * lookups fetch them a page at a time, and a search replaces them with the matching ones until it
 * is cancelled. Many properties can also be read and set through get/is/set functions, as callers
 * use both forms.
 */
class ZCRecordValue(@get:JvmName("fieldProp") @set:JvmName("fieldProp") var field: ZCField, value: String?) : Cloneable {

    /**
     * A null constructor value becomes "", so value is never null; the accessors are renamed
     * because getValue and setValue are declared below.
     */
    @get:JvmName("valueProp")
    @set:JvmName("valueProp")
    var value: String = value ?: ""
    /**
     * Starts as the value given and is not updated when value changes later.
     */
    @get:JvmName("displayValueProp")
    var displayValue: String = this.value

    // Choices
    @get:JvmName("choiceValueProp")
    var choiceValue: ZCChoice? = null
    @get:JvmName("choiceValuesProp")
    @set:JvmName("choiceValuesProp")
    var choiceValues: List<ZCChoice> = ArrayList()
    /**
     * All the choice functions below clear, fill or append to this one list; the list itself is
     * never replaced.
     */
    private val choiceList = ArrayList<ZCChoice>()

    /** The choices that came with the form, shown again when a search is cancelled. */
    @get:JvmName("choiceObtainedInMetaProp")
    var choiceObtainedInMeta: List<ZCChoice> = ArrayList()
    @set:JvmName("searchStringProp")
    var searchString = ""
    var isAllowotherchoice = false
    @get:JvmName("otherChoiceValueProp")
    var otherChoiceValue = ""
    /**
     * Set by fetchChoices on a short page, reset by clearChoices, and also written through
     * setLastReachedForChoices.
     */
    @set:JvmName("isLastReachedForChoicesProp")
    var isLastReachedForChoices = false
    /**
     * Works the same way for search pages, and is reset by clearChoicesForSearch.
     */
    @set:JvmName("isLastReachedForChoicesInSearchProp")
    var isLastReachedForChoicesInSearch = false
    /**
     * Set only by a non-search loadChoices and never reset in this class.
     */
    var isInitialChoiceFetchDone = false
    @set:JvmName("isLookupLoadingStartedProp")
    var isLookupLoadingStarted = false
    @set:JvmName("isNeedToFetchFilteredChoicesProp")
    var isNeedToFetchFilteredChoices = false
    /**
     * Changed only through setChoiceValueChange.
     */
    var isChoiceValueChanged = false
        private set

    // Name, address and phone parts
    @get:JvmName("prefixValueProp")
    @set:JvmName("prefixValueProp")
    var prefixValue = ""
    /**
     * These name parts have plain accessors; prefixValue and countryValue have renamed ones
     * because explicit functions for them appear below.
     */
    var firstNameValue = ""
    var lastNameValue = ""
    var suffixValue = ""
    var addressLine1Value = ""
    var addressLine2Value = ""
    var districtCityValue = ""
    var stateProvinceValue = ""
    var postalCodeValue = ""
    @get:JvmName("countryValueProp")
    @set:JvmName("countryValueProp")
    var countryValue = ""
    @get:JvmName("latitudeProp")
    @set:JvmName("latitudeProp")
    var latitude = ""
    @get:JvmName("longitudeProp")
    @set:JvmName("longitudeProp")
    var longitude = ""
    @set:JvmName("addressValueChangeProp")
    var addressValueChange = false
    /** An address value holding several addresses, each a link of "latitude@ZCSep@longitude@ZCSep@address". */
    var isMultipleAddress = false
    var dialCode: String? = null
    /**
     * Read and written only through getselectedRegionCode and setselectedRegionCode.
     */
    private var selectedRegionCode: String? = null

    // Files
    @set:JvmName("fileNameProp")
    var fileName: String? = null
    @get:JvmName("filePathProp")
    @set:JvmName("filePathProp")
    var filePath = ""
    @set:JvmName("orgFilePathProp")
    var orgFilePath = ""

    /** The picked file's content: a Bitmap for images and signatures, else a stream. */
    @get:JvmName("fileValueProp")
    @set:JvmName("fileValueProp")
    var fileValue: Any? = null
    var annotatedFileValue: Any? = null
    @get:JvmName("fileValueIdProp")
    @set:JvmName("fileValueIdProp")
    var fileValueId = ""
    /**
     * The one stored flag; fileSelected, isFileSelected() and setFileSelected all read or write
     * it.
     */
    @get:JvmName("isFileSelectedProp")
    @set:JvmName("isFileSelectedProp")
    var isFileSelected = false

    var fileSelected: Boolean
        @JvmName("fileSelectedProp") get() = isFileSelected
        @JvmName("fileSelectedProp") set(value) {
            isFileSelected = value
        }
    var isFileUploadImageType = false
    var fileUploaderThreadId: String? = null
    /**
     * Set only together with tempAnnotateJson, through setAnnotateJson.
     */
    @get:JvmName("annotateJsonProp")
    var annotateJson: String? = null
        private set

    /** The annotations as being drawn, kept to show them again while the image is edited. */
    var tempAnnotateJson: String? = null
        private set

    /** The file's size in KB. */
    @get:JvmName("sizeProp")
    var size = 0f
    @get:JvmName("timeStampProp")
    /** When the file was uploaded, as the server counts it. */
    var timeStamp = 0L
    var urlValueForSubmit = ""

    // AR
    @get:JvmName("arModelsProp")
    var arModels: List<ARModel>? = null
    /**
     * Replaced on each call to loadARSet with whatever the loader returns, null included.
     */
    var arSets: List<ARSet>? = null
    @set:JvmName("selectedARModelProp")
    var selectedARModel: ARModel? = null

    // Subform rows, as row id to the row's values in HTML
    var subformEntriesKeyValueList: Map<String, String> = LinkedHashMap()

    /** The row of the subform this value belongs to, counted from 1. */
    var subFormRecordEntryPosition = 0

    // Zia fields
    var isDependantFieldsEmpty = false

    /**
     * Another name for isDependantFieldsEmpty, with no field of its own behind it.
     */
    var dependantFieldsEmpty: Boolean
        @JvmName("dependantFieldsEmptyProp") get() = isDependantFieldsEmpty
        @JvmName("dependantFieldsEmptyProp") set(value) {
            isDependantFieldsEmpty = value
        }

    // Errors
    var errorMessage = ""
    @set:JvmName("isErrorOccuredProp")
    var isErrorOccured = false

    /**
     * Another name for isErrorOccured; reading or writing either one gives the same flag.
     */
    var errorOccured: Boolean
        @JvmName("errorOccuredProp") get() = isErrorOccured
        @JvmName("errorOccuredProp") set(value) {
            isErrorOccured = value
        }

    // Conditional formatting of the value in reports
    var textColor = 0
    var bgColor = 0
    var fontSize = ""
    var isBold = false
    var isItalic = false
    var isUnderLine = false
    var isLineThrough = false
    var isTextColorApplied = false

    /** A copy of the choices held now. */
    @get:JvmName("choicesProp")
    val choices: ArrayList<ZCChoice>
        get() = ArrayList(choiceList)

    /** The list the choices are held in. */
    val choicesWithSameReference: ArrayList<ZCChoice>
        get() = choiceList

    /**
     * Any non-empty searchString counts, even a single space.
     */
    @get:JvmName("isSearchValueAvailableProp")
    val isSearchValueAvailable: Boolean
        get() = searchString.isNotEmpty()

    /** Whether more pages of choices remain for the current search, or without one. */
    val isLoadMoreRequiredForChoices: Boolean
        get() = if (isSearchValueAvailable) !isLastReachedForChoicesInSearch else !isLastReachedForChoices

    /**
     * Appends without checking for duplicates; appendChoices does the same.
     */
    fun addChoices(choices: List<ZCChoice>) {
        choiceList.addAll(choices)
    }

    fun appendChoices(choices: List<ZCChoice>) {
        choiceList.addAll(choices)
    }

    /**
     * Resets only the plain flag; the search flag and searchString stay as they are.
     */
    fun clearChoices() {
        choiceList.clear()
        isLastReachedForChoices = false
    }

    /**
     * Resets only the search flag and keeps isLastReachedForChoices.
     */
    fun clearChoicesForSearch() {
        choiceList.clear()
        isLastReachedForChoicesInSearch = false
    }

    /** Puts back the given choices, dropping those of a cancelled search. */
    fun setChoiceAfterCancelSearch(choices: List<ZCChoice>) {
        // Clearing searchString makes isLoadMoreRequiredForChoices read the plain flag again. The
        // list is cleared before copying, so passing choicesWithSameReference would leave it
        // empty; pass a copy such as choices instead.
        searchString = ""
        choiceList.clear()
        choiceList.addAll(choices)
    }

    /** As setChoiceAfterCancelSearch, for a search typed in the form itself. */
    fun setChoiceAfterCancelSearchInline(choices: List<ZCChoice>) {
        setChoiceAfterCancelSearch(choices)
    }

    /** As setChoiceAfterCancelSearch; an integration field also drops its search values. */
    fun setChoiceAfterCancelSearchIntegField(choices: List<ZCChoice>) {
        // Every field in combinedFieldsForIntegration gets a null search value before the held
        // choices are restored.
        for (combinedField in field.combinedFieldsForIntegration) {
            combinedField.setSearchValue(null)
        }
        setChoiceAfterCancelSearch(choices)
    }

    fun setChoiceValueChange(isChoiceValueChanged: Boolean, isFromRule: Boolean) {
        // A change made by a rule never counts: (true, true) gives false, (true, false) gives
        // true, and false with either flag gives false.
        this.isChoiceValueChanged = isChoiceValueChanged && !isFromRule
    }

    /**
     * Fetches the first page of choices, or of the choices matching searchString when isSearch.
     * Without a search the page becomes the held choices; search results are returned for
     * actionsToDoneAfterLoadChoices. Without network the choices come from the offline tables.
     */
    suspend fun loadChoices(isSearch: Boolean, isNetworkAvailable: Boolean): List<ZCChoice> {
        // Clearing first empties the held choices and resets the matching last-reached flag, so
        // the fetch below can set that flag again for the new page.
        if (isSearch) {
            clearChoicesForSearch()
        } else {
            clearChoices()
        }
        val fetched = fetchChoices(isSearch, isNetworkAvailable)
        // Search results are not kept here; the held list stays empty until
        // actionsToDoneAfterLoadChoices takes them.
        if (!isSearch) {
            choiceList.addAll(fetched)
            isInitialChoiceFetchDone = true
        }
        return fetched
    }

    /** Fetches the next page after the choices held and adds it to them. */
    suspend fun loadMoreChoices(isSearch: Boolean, isNetworkAvailable: Boolean) {
        // Does not check isLoadMoreRequiredForChoices itself; an empty page simply adds nothing.
        appendChoices(fetchChoices(isSearch, isNetworkAvailable))
    }

    fun actionsToDoneAfterLoadChoices(choices: List<ZCChoice>) {
        // Replaces the held choices; as with setChoiceAfterCancelSearch, the list passed must not
        // be choicesWithSameReference.
        choiceList.clear()
        choiceList.addAll(choices)
    }

    private suspend fun fetchChoices(isSearch: Boolean, isNetworkAvailable: Boolean): List<ZCChoice> {
        // Reads the global current component and form, so these must be the ones this value
        // belongs to; a null result counts as an empty page.
        val fetched = ZOHOCreatorFormUtil.getMoreChoices(ZOHOCreator.currentComponent, ZOHOCreator.currentForm, this, isNetworkAvailable, false) ?: emptyList()
        // A page shorter than 200 ends paging: 150 choices set the flag, while exactly 200 leave
        // it clear until a later fetch comes back short.
        if (fetched.size < CHOICES_PAGE_SIZE) {
            if (isSearch) {
                isLastReachedForChoicesInSearch = true
            } else {
                isLastReachedForChoices = true
            }
        }
        return fetched
    }

    /** Fetches the AR sets of an AR field and keeps them in arSets. */
    suspend fun loadARSet(): List<ARSet>? {
        arSets = ZOHOCreatorFormUtil.loadARSet(field)
        return arSets
    }

    /**
     * Both are replaced at once, so passing null for either one clears it.
     */
    fun setAnnotateJson(annotateJson: String?, tempAnnotateJson: String?) {
        this.annotateJson = annotateJson
        this.tempAnnotateJson = tempAnnotateJson
    }

    fun getselectedRegionCode(): String? {
        return selectedRegionCode
    }

    fun setselectedRegionCode(selectedRegionCode: String?) {
        this.selectedRegionCode = selectedRegionCode
    }


    /**
     * Explicit accessors follow; the matching properties have Prop-renamed JVM accessors so that
     * both can exist without a signature clash.
     */
    fun getField(): ZCField {
        return field
    }

    fun setField(field: ZCField) {
        this.field = field
    }

    fun getValue(): String {
        return value
    }

    fun setValue(value: String) {
        this.value = value
    }

    fun getDisplayValue(): String {
        return displayValue
    }

    fun getChoiceValue(): ZCChoice? {
        return choiceValue
    }

    fun getChoiceValues(): List<ZCChoice> {
        return choiceValues
    }

    /** Null clears the picked choices. */
    fun setChoiceValues(choiceValues: List<ZCChoice>?) {
        // Null becomes a new empty list, so choiceValues is never null.
        this.choiceValues = choiceValues ?: ArrayList()
    }

    /**
     * Returns a new copy on each call; changes to it do not reach the held choices.
     */
    fun getChoices(): ArrayList<ZCChoice> {
        return choices
    }

    fun getFilePath(): String {
        return filePath
    }

    fun setFilePath(filePath: String) {
        this.filePath = filePath
    }

    fun getFileValue(): Any? {
        return fileValue
    }

    fun setFileValue(fileValue: Any?) {
        this.fileValue = fileValue
    }

    fun getFileValueId(): String {
        return fileValueId
    }

    fun setFileValueId(fileValueId: String) {
        this.fileValueId = fileValueId
    }

    fun setFileName(fileName: String?) {
        this.fileName = fileName
    }

    fun isFileSelected(): Boolean {
        return isFileSelected
    }

    fun setFileSelected(isFileSelected: Boolean) {
        this.isFileSelected = isFileSelected
    }

    fun setErrorOccured(isErrorOccured: Boolean) {
        this.isErrorOccured = isErrorOccured
    }

    fun setAddressValueChange(addressValueChange: Boolean) {
        this.addressValueChange = addressValueChange
    }

    fun setLastReachedForChoices(isLastReachedForChoices: Boolean) {
        this.isLastReachedForChoices = isLastReachedForChoices
    }

    fun setLastReachedForChoicesInSearch(isLastReachedForChoicesInSearch: Boolean) {
        this.isLastReachedForChoicesInSearch = isLastReachedForChoicesInSearch
    }

    fun setLookupLoadingStarted(isLookupLoadingStarted: Boolean) {
        this.isLookupLoadingStarted = isLookupLoadingStarted
    }

    fun setNeedToFetchFilteredChoices(isNeedToFetchFilteredChoices: Boolean) {
        this.isNeedToFetchFilteredChoices = isNeedToFetchFilteredChoices
    }

    /**
     * Makes the same check as the property, under the function name.
     */
    fun isSearchValueAvailable(): Boolean {
        return isSearchValueAvailable
    }

    fun getLatitude(): String {
        return latitude
    }

    fun setLatitude(latitude: String) {
        this.latitude = latitude
    }

    fun getLongitude(): String {
        return longitude
    }

    fun setLongitude(longitude: String) {
        this.longitude = longitude
    }

    fun setOrgFilePath(orgFilePath: String) {
        this.orgFilePath = orgFilePath
    }

    fun getOtherChoiceValue(): String {
        return otherChoiceValue
    }

    fun getPrefixValue(): String {
        return prefixValue
    }

    fun setPrefixValue(prefixValue: String) {
        this.prefixValue = prefixValue
    }

    fun getCountryValue(): String {
        return countryValue
    }

    fun setCountryValue(countryValue: String) {
        this.countryValue = countryValue
    }

    fun setSearchString(searchString: String) {
        this.searchString = searchString
    }

    fun setSelectedARModel(selectedARModel: ARModel?) {
        this.selectedARModel = selectedARModel
    }

    fun getChoiceObtainedInMeta(): List<ZCChoice> {
        return choiceObtainedInMeta
    }

    fun getArModels(): List<ARModel>? {
        return arModels
    }

    fun getAnnotateJson(): String? {
        return annotateJson
    }

    fun getTimeStamp(): Long {
        return timeStamp
    }

    fun getSize(): Float {
        return size
    }

    /** A copy holding the values held now (the choices fetched are shared with this one). */
    public override fun clone(): ZCRecordValue = super.clone() as ZCRecordValue

    companion object {
        /** The key of the "other" choice, whose value the user types. */
        const val allowOtherChoiceKey = "-Other-"

        /**
         * fetchChoices compares the size of each fetched page with this number.
         */
        private const val CHOICES_PAGE_SIZE = 200

        /**
         * JvmStatic lets Java call ZCRecordValue.getAllowOtherChoiceKey() without going through
         * Companion.
         */
        @JvmStatic
        fun getAllowOtherChoiceKey(): String {
            return allowOtherChoiceKey
        }
    }
}
