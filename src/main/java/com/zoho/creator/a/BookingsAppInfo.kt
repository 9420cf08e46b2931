/*
 * Bundles an application, its nullable section list and a refresh flag into one value-compared
 * record.
 */
package com.zoho.creator.a

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection

data class BookingsAppInfo(val zcApplication: ZCApplication,
                           val zcSetions: List<ZCSection>?,
                           val refreshUI:Boolean){

}
