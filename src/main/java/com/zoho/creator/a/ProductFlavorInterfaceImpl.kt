/*
 * Translates numeric in-app rating event ids into analytics event constants. The function lives in
 * a companion object, so it is called without creating an instance.
 */
package com.zoho.creator.a

import com.zoho.zanalytics.ZAEventProtocol
import com.zoho.zanalytics.ZAEvents

class ProductFlavorInterfaceImpl() {

	companion object {
		// Maps the in-app rating event ids to their analytics events
		fun getEnumForProductSpecificEventId(eventId: Int): ZAEventProtocol? {
			// Ids 20000 through 20012 each map to exactly one InAppRating event. Any other id,
			// whether inside another range or negative, returns null.
			return when(eventId) {
				20000 -> {
					ZAEvents.InAppRating.Usage_Found_And_Rating_Dialog_Shown
				}
				20001 -> {
					ZAEvents.InAppRating.Rate_Us_Clicked_In_Dialog
				}
				20002 -> {
					ZAEvents.InAppRating.Later_Btn_Clicked_In_Dialog
				}
				20003 -> {
					ZAEvents.InAppRating.Do_Not_Ask_Btn_Clicked_In_Dialog
				}
				20004 -> {
					ZAEvents.InAppRating.Rating_Dialog_Showing_After_Later_Clicked
				}
				20005 -> {
					ZAEvents.InAppRating.Navigated_To_Store_On_PlayCoreRequestFailed
				}
				20006 -> {
					ZAEvents.InAppRating.Navigated_To_Store_On_PlayCore_ReviewFlow_Failed
				}
				20007 -> {
					ZAEvents.InAppRating.PlayCore_Review_Launch_Success
				}
				20008 -> {
					ZAEvents.InAppRating.PlayStore_Not_Found
				}
				20009 -> {
					ZAEvents.InAppRating.User_SignedOut_When_InAppRating_Enabled
				}
				20010 -> {
					ZAEvents.InAppRating.User_SignedOut_After_RateUs_Clicked
				}
				20011 -> {
					ZAEvents.InAppRating.User_SignedOut_After_DontAskRating_Clicked
				}
				20012 -> {
					ZAEvents.InAppRating.InAppRating_Remote_Config_Fetch_Failed
				}
				else -> null
			}
		}
	}
}
