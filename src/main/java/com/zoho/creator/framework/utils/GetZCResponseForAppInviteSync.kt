/*
 * Gives blocking callers the ZCActionResult of ZOHOCreator.getZCResponseForAppInvite for a form
 * and referral code.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCForm
import kotlinx.coroutines.runBlocking

fun getZCResponseForAppInviteSync(
    zcForm: ZCForm,
    referralCode: String
): ZCActionResult {
    // runBlocking rethrows any exception from the suspend call to the caller of this function.
    return runBlocking { ZOHOCreator.getZCResponseForAppInvite(zcForm, referralCode) }
}
