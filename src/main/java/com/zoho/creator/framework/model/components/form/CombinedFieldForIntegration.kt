/*
 * One integration search field. Label, display name and operator are fixed, and only searchValue
 * can change. The JvmName-renamed accessors leave getLabelName, getSearchValue and setSearchValue
 * free for the explicit functions below, which Java callers use.
 */
package com.zoho.creator.framework.model.components.form

/**
 * One of the fields an integration field can be searched by: its label name, the name shown, the
 * operator of the search, and the value searched for (null when none). Label name and search
 * value can be read both as properties and through their get and set functions.
 */
class CombinedFieldForIntegration(labelName: String, private val displayName: String, private val criteriaOperator: String) {

    @get:JvmName("labelNameProperty")
    val labelName: String = labelName

    /**
     * Starts as null, and ZCField.copyOfCombinedFieldsForIntegration carries it into each copy it
     * makes.
     */
    var searchValue: String? = null
        @JvmName("searchValueProperty") get
        @JvmName("searchValueProperty") set

    fun getLabelName(): String {
        return labelName
    }

    fun getDisplayName(): String {
        return displayName
    }

    fun getCriteriaOperator(): String {
        return criteriaOperator
    }

    fun getSearchValue(): String? {
        return searchValue
    }

    fun setSearchValue(searchValue: String?) {
        this.searchValue = searchValue
    }
}
