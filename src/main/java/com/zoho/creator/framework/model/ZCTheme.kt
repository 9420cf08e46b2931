/*
 * Holds app-wide UI style values in one singleton: text colors and sizes, button settings, and
 * paddings and colors for listing, filter, summary and calendar screens. Most values have private
 * setters and change only when layoutType is assigned. Its setter runs setMaterialLayoutChanges,
 * which overwrites them with a fixed set and then applies the dark overrides if applyDarkTheme is
 * already true. Until layoutType is first assigned, the initial values below hold, because a
 * Kotlin property initializer does not call the custom setter. Colors are hex strings, some with a
 * leading '#' and some without.
 */
package com.zoho.creator.framework.model

@Suppress("EmptyFunctionBlock", "UNUSED_PARAMETER")
object ZCTheme {

    /**
     * @suppress
     * @hide
     */
    var layoutType = 2
        set(layoutType) {
            field = layoutType
            // Every assignment, even of the same value, resets the whole material set. For
            // example, with applyDarkTheme true, setting layoutType = 2 ends with fieldNameColor
            // "E6FFFFFF" and isDarkThemeApplied true.
            isDarkThemeApplied = false
            setMaterialLayoutChanges()
        }

    var fieldNameColor = "191c27"
        get() = field
        private set

    var fieldNameSize = 18
        get() = field
        private set

    var fieldValueColor = "3b3d43"
        get() = field
        private set

    var fieldValueSize = 18
        get() = field
        private set

    /**
     * sectionListingType, buttonWidth, buttonShape and the two button colors are publicly settable
     * and untouched by the layoutType path, so values set by callers survive a layout change.
     */
    var sectionListingType = 1
    /**
     * Its setter is private and nothing in this object assigns it, so it stays 2.
     */
    var buttonPosition = 2
        private set
    var buttonWidth = 0
    var resetButtonColor = "7b7b7b"
        get() = field
        private set

    var buttonShape = 0
    var buttonPrimaryColor = "#0ABB61"
        get() = field
    var buttonSecondaryColor = "#0ABB61"
        get() = field
    var filterGroupScreenCheckBoxPosition = 2
        get() = field
        private set

    var isFilterGroupScreenGroupByScreenIsDividerRequired = true
        get() = field
        private set

    var filterGroupScreenDividerLeftPadding = 0
        get() = field
        private set

    var bulkActionScreenSelectionColor = "#FFFFFF"
        get() = field
        private set

    /**
     * True only if setDarkThemeForMaterialTheme ran during the latest layoutType assignment; both
     * the setter and setMaterialLayoutChanges clear it first.
     */
    var isDarkThemeApplied = false
        get() = field
        private set

    var recordSummaryPageIndexTextSize = 16
        get() = field
        private set

    var recordSummaryLeftAndRightPaddingWidth = 12
        get() = field
        private set

    var recordListingCellPaddingTop = 0
        get() = field
        private set

    var recordListingCellPaddingLeft = 16
        get() = field
        private set

    var recordListingCellPaddingBottom = 16
        get() = field
        private set

    var recordListingCellPaddingRight = 16
        get() = field
        private set

    var recordListingWidthBetweenTitlebarToListview = 16
        get() = field
        private set

    var recordListingMenuItemBackgroundColor = "#EFEFF4"
        get() = field
        private set

    var recordListingCellBorderColor = "#D0D0D8"
        get() = field
        private set

    var recordListingCardBackgroundColor = "#FFFFFF"
        get() = field
        private set

    var recordListingMenuItemDividerColor = "#EFEFF4"
        get() = field
        private set

    var recordListingDividerColor = "#C8C7CC"
        get() = field
        private set

    var recordListingGroupHeaderTextSize = 16
        get() = field
        private set

    var recordListingMenuItemTextColor = "#EFEFF4"
        get() = field
        private set

    var recordListingCardCornerRadius = 3
        get() = field
        private set

    var recordListingRecordMenuBackgroundColor = "#F9F9F9"
        get() = field
        private set

    var calendarRecordListingWidthBetweenTitlebarToListview = 16
        get() = field
        private set

    var calendarMonthViewSelectionCircleBackgroundColor = "#000000"
        get() = field
        private set

    /**
     * Overrides only three colors, and runs only at the end of setMaterialLayoutChanges, so its
     * values replace the material ones just written.
     */
    private fun setDarkThemeForMaterialTheme() {
        isDarkThemeApplied = true
        fieldNameColor = "E6FFFFFF"
        fieldValueColor = "E6FFFFFF"
        resetButtonColor = "272727"
    }

    /**
     * Also undoes an earlier dark override, since fieldNameColor, fieldValueColor and
     * resetButtonColor are rewritten before the dark check.
     */
    private fun setMaterialLayoutChanges() {
        isDarkThemeApplied = false
        filterGroupScreenCheckBoxPosition = 2
        isFilterGroupScreenGroupByScreenIsDividerRequired = false
        filterGroupScreenDividerLeftPadding = 5
        recordSummaryPageIndexTextSize = 16
        recordSummaryLeftAndRightPaddingWidth = 5
        recordListingCellPaddingTop = -2
        recordListingCellPaddingLeft = 4
        recordListingCellPaddingBottom = 2
        recordListingCellPaddingRight = 4
        recordListingWidthBetweenTitlebarToListview = 20
        recordListingCellBorderColor = "#FFFFFF"
        recordListingCardBackgroundColor = "#FFFFFF"
        recordListingDividerColor = "#C8C7CC"
        recordListingGroupHeaderTextSize = 16
        recordListingMenuItemBackgroundColor = "#000000"
        recordListingMenuItemDividerColor = "#000000"
        recordListingMenuItemTextColor = "#FFFFFF"
        recordListingRecordMenuBackgroundColor = "#F9F9F9"
        recordListingCardCornerRadius = 3
        calendarRecordListingWidthBetweenTitlebarToListview = 10
        calendarMonthViewSelectionCircleBackgroundColor = "000000"
        fieldNameColor = "212121"
        fieldNameSize = 16
        fieldValueColor = "000000"
        fieldValueSize = 16
        resetButtonColor = "787878"
        bulkActionScreenSelectionColor = "theme"

        // Read at call time, so flipping applyDarkTheme later changes nothing until layoutType is
        // assigned again; set it first.
        if (applyDarkTheme) {
            setDarkThemeForMaterialTheme()
        }
    }

    var applyDarkTheme = false
    fun setSectionsLayoutAvailable(sectionsLayoutAvailable: Boolean) {}
}
