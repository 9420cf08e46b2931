/*
 * Robolectric tests of SingleSelectChoiceActivity, a single-choice picker for a form field. Before
 * the activity is built, the private open() sets up the state it reads at start: a current
 * application, a dropdown field whose record value already holds every choice with no more to
 * load, and the user objects under "choiceValue", "LOOKUP_FIELD" and "FORM_FRAGMENT_OBJ". Each
 * test then idles the main looper so the list is filled. One test searches and cancels; the other
 * picks a row and reads the result back from the record value that open() returned.
 */
package com.zoho.creator.ui.form

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.zoho.creator.a.AppStarter
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.LoadWebViewActivityTest
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SingleSelectChoiceActivityTest {

    @Test
    fun aSearchOfAnAccentedListNamesItsQueryAndCancelBringsBackEveryChoice() {
        val recordValue = open(ZCChoice("jose", "José"), ZCChoice("ana", "Ana"))
        // The accent flag is set after open() but before the activity is built, so the activity
        // already sees it at start.
        recordValue.field.isChoiceListContainsAccentChar = true
        val activity = Robolectric.buildActivity(SingleSelectChoiceActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<ListView>(R.id.listViewLookUpSpinner)!!
        // Counting from 1 skips the list's empty header row. Rows that are not ZCChoice are
        // dropped, and the rest are mapped to their display values.
        fun shown() = (1 until list.count).mapNotNull { (list.getItemAtPosition(it) as? ZCChoice)?.value }

        // the loaded choices are searched in the background, ignoring accents
        activity.findViewById<EditText>(R.id.edittextSearch).setText("jose")
        // The search result arrives later, so AppStarter.waitFor holds the test until only "José"
        // is shown: the unaccented query "jose" matches the accented choice.
        AppStarter.waitFor { shown() == listOf("José") }
        // The result label holds the query in double quotes, with one leading space.
        assertEquals(" \"jose\"", activity.findViewById<TextView>(R.id.searchResultValue).text.toString())
        activity.findViewById<View>(R.id.cancelSearchLayout).performClick()
        // Cancelling the search brings back both loaded choices in the order open() added them.
        assertEquals(listOf("José", "Ana"), shown())
    }

    /** The picker's field, Colour, with these choices all loaded, as the form hands it over. */
    private fun open(vararg choices: ZCChoice): ZCRecordValue {
        ZCBaseUtil.setAppStarted(true)
        // The helpers are registered on every call, so the activity finds them whichever test runs
        // first.
        ZCBaseDelegate.setUIModuleHelper<UIProjectHelper>(UIProjectHelper::class.java, LoadWebViewActivityTest.inertHelper(UIProjectHelper::class.java))
        ZCBaseDelegate.setUIModuleHelper<ReportModuleUIHelper>(ReportModuleUIHelper::class.java, LoadWebViewActivityTest.inertHelper(ReportModuleUIHelper::class.java))
        val application = ZCApplication("owner", "Orders", "orders", false, null)
        ZOHOCreator.currentApplication = application
        val field = ZCField("Colour", ZCFieldType.DROPDOWN, "Colour")
        field.baseForm = ZCForm(application, "Order", "Order", true, false)
        val recordValue = ZCRecordValue(field, null)
        recordValue.addChoices(choices.toList())
        // Marks the given choices as the whole list, as the picker's doc comment says: every
        // choice is loaded.
        recordValue.isLastReachedForChoices = true
        // The field and its record value point at each other. The same objects are handed to the
        // activity through the user-object store, so whatever the activity writes into the record
        // value can be seen through the reference that open() returns.
        field.recordValue = recordValue
        ZCBaseUtil.setUserObject("choiceValue", recordValue)
        ZCBaseUtil.setUserObject("LOOKUP_FIELD", field)
        ZCBaseUtil.setUserObject("FORM_FRAGMENT_OBJ", FormFragment())
        return recordValue
    }

    @Test
    fun aPickedChoiceComesBackInTheFieldsValue() {
        val recordValue = open(ZCChoice("red", "Red"), ZCChoice("green", "Green"), ZCChoice("blue", "Blue"))
        val activity = Robolectric.buildActivity(SingleSelectChoiceActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<ListView>(R.id.listViewLookUpSpinner)!!
        // Position 0 is the list's empty header row; 2 is the second choice.
        list.performItemClick(list.adapter.getView(2, null, list), 2, list.adapter.getItemId(2))

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The pick is written into the record value set up in open(): index 2 is "Green", whose
        // key is "green". The activity also sets RESULT_OK and finishes.
        assertEquals("green", recordValue.choiceValue!!.key)
        assertTrue(activity.isFinishing)
    }
}
