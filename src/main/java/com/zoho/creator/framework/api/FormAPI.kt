/*
 * Builds request descriptors (URLPair values) for form-related server calls: loading form
 * metadata, running form, field, subform and button actions, lookups, file uploads and downloads,
 * record submit and edit, CRM lookups and AR assets. Each method starts a parameter list, adds the
 * form's identifiers, access type, device locale and any per-app language found in ZOHOCreator's
 * shared state, then joins the server base URL with an endpoint path. V1 targets the older JSON
 * and generateJSAPI.do style endpoints, and V2 targets /api/v2 paths plus the /api/v2/temp group
 * used by the Bookings methods. No network call is made in this code; a caller sends the returned
 * URLPair. Several methods append to a list the caller passes in and put that same list into the
 * result, so the caller's list changes.
 */
package com.zoho.creator.framework.api

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZCAPI
import com.zoho.creator.framework.utils.ZCURL
import com.zoho.creator.framework.utils.ZCURLNew
import com.zoho.creator.framework.utils.ZOHOCreator
import java.util.ArrayList
import java.util.HashMap

/**
 * Holds no state of its own; V1 and V2 are nested objects, and every method reads global values
 * only through ZOHOCreator, ZCURL and ZCURLNew at call time.
 */
object FormAPI {


    /**
     * Builders for the older endpoints. Metadata calls use paths of the form
     * /api/<owner>/json/<app>/..., while Deluge actions all post to one generateJSAPI.do endpoint
     * and name the form, field and action through parameters.
     */
    object V1 {


        /**
         * Convenience overload that forwards to the full version with isOffline set to false, so
         * no isOffline parameter is added.
         */
        fun formMetaURL(
            appLinkName: String,
            formLinkName: String,
            appOwner: String,
            formAccessType: Int,
            additionalParams: List<BasicNameValuePair>?
        ): URLPair {
            return formMetaURL(appLinkName, formLinkName, appOwner, formAccessType, additionalParams, false)
        }

        /**
         * Builds the full-metadata request for a form. Parameters go in a fixed order: the
         * owner-based base list, metadata flags, locale, optional language, access type, optional
         * offline flag, then the caller's extras last.
         */
        fun formMetaURL(
            appLinkName: String,
            formLinkName: String,
            appOwner: String,
            formAccessType: Int,
            additionalParams: List<BasicNameValuePair>?,
            isOffline: Boolean
        ): URLPair {
            // The ZCAPI descriptor is labeled "Load Form" with component type FORM and travels
            // with the URLPair; it does not affect the URL or the parameters.
            val zcApi =
                ZCAPI("Load Form", appLinkName, appOwner, ZCComponentType.FORM, formLinkName, null)
            // Starts from ZCURL.getParamsWithOwner rather than getDefaultParams, so whatever
            // owner-related entries that helper supplies come before everything added below.
            val params = ZCURL.getParamsWithOwner(appOwner)
            params.add(BasicNameValuePair("metaData", "complete"))
            params.add(BasicNameValuePair("zcRefValue", "true"))
            // zc_locale joins the device locale's language and country with an underscore, for
            // example language "en" and country "US" give "en_US"; an empty country still leaves
            // the trailing underscore, as in "en_".
            params.add(
                BasicNameValuePair(
                    "zc_locale",
                    ZOHOCreator.deviceLocale.language + "_" + ZOHOCreator.deviceLocale.country
                )
            )
            // The language map is keyed by "<appLinkName>_<appOwner>", for example "orders_jdoe".
            // The key is looked up twice, and zc_language is added only when the first lookup is
            // non-null.
            if (ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(appLinkName + "_" + appOwner) != null) {
                params.add(
                    BasicNameValuePair(
                        "zc_language",
                        ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(appLinkName + "_" + appOwner)
                    )
                )
            }
            // The integer access type is sent as its decimal text; appending "" leaves the value
            // unchanged.
            params.add(BasicNameValuePair("formAccessType", formAccessType.toString() + ""))
            // The flag is only ever sent as "true"; when isOffline is false the key is left out
            // entirely instead of being sent as "false".
            if(isOffline) {
                params.add(BasicNameValuePair("isOffline", "true"))
            }
            // Extras are appended after all built-in entries, so a key the caller repeats ends up
            // in the list twice rather than replacing the earlier entry.
            if (additionalParams != null) {
                params.addAll(additionalParams)
            }
            // Example: owner "jdoe", app "orders" and form "Order" give
            // <server>/api/jdoe/json/orders/form/Order/fields/.
            return URLPair(
                ZCURL.getCreatorServerURL() + "/api/" + appOwner + "/json/" + appLinkName + "/form/" + formLinkName + "/fields/",
                params,
                zcApi
            )
        }

        /**
         * Builds the metadata request for editing one record through a report. The ZCAPI is typed
         * REPORT with the report's link name, and unlike formMetaURL no formAccessType is sent.
         */
        fun editFormMetaURL(
            appLinkName: String,
            appOwner: String,
            viewLinkName: String,
            recordId: String?,
            additionalParams: List<BasicNameValuePair>?
        ): URLPair {
            val zcApi =
                ZCAPI("Edit Form", appLinkName, appOwner, ZCComponentType.REPORT, viewLinkName, null)
            val params = ZCURL.getParamsWithOwner(appOwner)
            params.add(BasicNameValuePair("metaData", "complete"))
            params.add(BasicNameValuePair("zcRefValue", "true"))
            params.add(
                BasicNameValuePair(
                    "zc_locale",
                    ZOHOCreator.deviceLocale.language + "_" + ZOHOCreator.deviceLocale.country
                )
            )
            if (ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(appLinkName + "_" + appOwner) != null) {
                params.add(
                    BasicNameValuePair(
                        "zc_language",
                        ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(appLinkName + "_" + appOwner)
                    )
                )
            }
            if (additionalParams != null) {
                params.addAll(additionalParams)
            }

            // The record id is placed in the path and not in the parameters, for example view
            // "All_Orders" and record "1234" give .../view/All_Orders/record/1234/edit/.
            return URLPair(
                ZCURL.getCreatorServerURL() + "/api/" + appOwner + "/json/" + appLinkName + "/view/" + viewLinkName + "/record/" + recordId + "/edit/",
                params,
                zcApi
            )
        }

        /**
         * Builds the bulk-edit metadata request for a report. It takes no extra parameters and
         * always sends formAccessType "4".
         */
        fun bulkEditFormMetaURL(appLinkName: String, appOwner: String, viewLinkName: String): URLPair {
            val zcApi = ZCAPI(
                "Bulk Edit Form",
                appLinkName,
                appOwner,
                ZCComponentType.REPORT,
                viewLinkName,
                null
            )
            val params = ZCURL.getParamsWithOwner(appOwner)
            params.add(BasicNameValuePair("metaData", "complete"))
            params.add(BasicNameValuePair("zcRefValue", "true"))
            // The access type is fixed here, and because the caller cannot add parameters it
            // cannot be overridden.
            params.add(BasicNameValuePair("formAccessType", "4"))
            params.add(
                BasicNameValuePair(
                    "zc_locale",
                    ZOHOCreator.deviceLocale.language + "_" + ZOHOCreator.deviceLocale.country
                )
            )
            if (ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(appLinkName + "_" + appOwner) != null) {
                params.add(
                    BasicNameValuePair(
                        "zc_language",
                        ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(appLinkName + "_" + appOwner)
                    )
                )
            }

            // Bulk edit uses the bulkeditfields path under the view and has no record segment,
            // because it is not tied to a single record.
            return URLPair(
                ZCURL.getCreatorServerURL() + "/api/" + appOwner + "/json/" + appLinkName + "/view/" + viewLinkName + "/bulkeditfields/",
                params,
                zcApi
            )
        }

        /**
         * Builds the Form On Load action request. The endpoint is the shared generateJSAPI.do, so
         * the server learns the app, form and action only from sharedBy, appLinkName, formLinkName
         * and the ZCAPI label.
         */
        fun formOnLoad(
            appLinkName: String,
            formLinkName: String,
            appOwner: String,
            additionalParams: List<BasicNameValuePair>,
            formAccessType: Int
        ): URLPair {
            val zcApi =
                ZCAPI("Deluge", appLinkName, appOwner, ZCComponentType.FORM, formLinkName, "Action: Form On Load")
            // Begins with getDefaultParams instead of the owner-based list, and passes the owner
            // explicitly as sharedBy.
            val params = ZCURL.getDefaultParams()
            params.add(BasicNameValuePair("sharedBy", appOwner))
            params.add(BasicNameValuePair("appLinkName", appLinkName))
            params.add(BasicNameValuePair("formLinkName", formLinkName))
            // linkNameBased "true" goes with the link-name parameters above, marking that the form
            // is identified by link names.
            params.add(BasicNameValuePair("linkNameBased", "true"))
            params.add(BasicNameValuePair("formAccessType", formAccessType.toString() + ""))
            // zc_mversion is fixed at "v1" for all generateJSAPI.do calls in V1 that set it.
            params.add(BasicNameValuePair("zc_mversion", "v1"))
            params.add(
                BasicNameValuePair(
                    "zc_locale",
                    ZOHOCreator.deviceLocale.language + "_" + ZOHOCreator.deviceLocale.country
                )
            )
            if (ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(appLinkName + "_" + appOwner) != null) {
                params.add(
                    BasicNameValuePair(
                        "zc_language",
                        ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(appLinkName + "_" + appOwner)
                    )
                )
            }
            // additionalParams is non-nullable here, unlike in the metadata builders, so callers
            // must pass at least an empty list.
            params.addAll(additionalParams)

            return URLPair(
                ZCURL.getCreatorServerURL() + "/generateJSAPI.do",
                params,
                zcApi
            )
        }

        /**
         * Same request shape as formOnLoad, sent to the same endpoint; only the ZCAPI action
         * label, "Form Edit On Load", differs. Any record identification has to come through
         * additionalparams.
         */
        fun formEditOnLoad(
            appLinkName: String,
            formLinkName: String,
            appOwner: String,
            additionalparams: List<BasicNameValuePair>,
            extra: String?,
            formAccessType: Int
        ): URLPair {
            val zcApi =
                ZCAPI("Deluge", appLinkName, appOwner, ZCComponentType.FORM, formLinkName, "Action: Form Edit On Load")
            val params = ZCURL.getDefaultParams()
            params.add(BasicNameValuePair("sharedBy", appOwner))
            params.add(BasicNameValuePair("appLinkName", appLinkName))
            params.add(BasicNameValuePair("formLinkName", formLinkName))
            params.add(BasicNameValuePair("linkNameBased", "true"))
            params.add(BasicNameValuePair("formAccessType", formAccessType.toString() + ""))
            params.add(BasicNameValuePair("zc_mversion", "v1"))
            params.add(
                BasicNameValuePair(
                    "zc_locale",
                    ZOHOCreator.deviceLocale.language + "_" + ZOHOCreator.deviceLocale.country
                )
            )
            if (ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(appLinkName + "_" + appOwner) != null) {
                params.add(
                    BasicNameValuePair(
                        "zc_language",
                        ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(appLinkName + "_" + appOwner)
                    )
                )
            }
            params.addAll(additionalparams)

            return URLPair(
                ZCURL.getCreatorServerURL() + "/generateJSAPI.do",
                params,
                zcApi

            )
        }


        /**
         * Builds the Field On User Input request by appending to the caller's list, so the
         * returned URLPair holds that same list and the caller's list gains all the entries below.
         * Calling it twice with one list duplicates every entry.
         */
        fun fieldOnUser(
            appLinkName: String,
            formLinkName: String,
            fieldLinkName: String,
            appOwner: String,
            params: MutableList<BasicNameValuePair>,
            isFormula: Boolean,
            formAccessType: Int
        ): URLPair {
            val zcApi =
                ZCAPI("Deluge", appLinkName, appOwner, ZCComponentType.FORM, formLinkName, "Action: Field On User Input")
            // Default parameters are added after whatever the caller already put in the list, so
            // the caller's field values come first.
            params.addAll(ZCURL.getDefaultParams())
            params.add(BasicNameValuePair("sharedBy", appOwner))
            params.add(BasicNameValuePair("appLinkName", appLinkName))
            params.add(BasicNameValuePair("formLinkName", formLinkName))
            params.add(BasicNameValuePair("fieldName", fieldLinkName))
            params.add(BasicNameValuePair("linkNameBased", "true"))
            // Unlike formOnLoad, no zc_locale or zc_language is added on this path.
            params.add(BasicNameValuePair("formAccessType", "" + formAccessType))
            params.add(BasicNameValuePair("zc_mversion", "v1"))
            // A formula recalculation still goes to generateJSAPI.do here, marked only by
            // isFormula "true"; the subform variant below switches endpoint instead.
            if (isFormula) {
                params.add(BasicNameValuePair("isFormula", "true"))
            }

            return URLPair(
                ZCURL.getCreatorServerURL() + "/generateJSAPI.do",
                params,
                zcApi
            )
        }

        /**
         * Builds the request for a field change inside a subform row. Like fieldOnUser it appends
         * to the caller's list, and it also identifies the row through rowseqid.
         */
        fun subFormOnUser(
            appLinkName: String,
            formLinkName: String,
            subFormFieldLinkName: String,
            fieldLinkName: String,
            appOwner: String,
            params: MutableList<BasicNameValuePair>,
            isFormula: Boolean,
            rowIndex: Int,
            rowId: String
        ): URLPair {
            val zcApi =
                ZCAPI("Deluge", appLinkName, appOwner, ZCComponentType.FORM, formLinkName, "Action: Subform Field On User Input")
            params.addAll(ZCURL.getDefaultParams())
            params.add(BasicNameValuePair("sharedBy", appOwner))
            params.add(BasicNameValuePair("appLinkName", appLinkName))
            params.add(BasicNameValuePair("formLinkName", formLinkName))
            params.add(BasicNameValuePair("linkNameBased", "true"))
            params.add(BasicNameValuePair("fieldName", fieldLinkName))
            params.add(BasicNameValuePair("subformFieldName", subFormFieldLinkName))
            params.add(BasicNameValuePair("zc_mversion", "v1"))

            // A rowId of "-1" marks a row with no server id yet and produces a temporary id, for
            // example rowIndex 3 gives "t::row_3"; any other id is combined with the index, for
            // example rowId "1234" and rowIndex 3 give "1234_3".
            if (rowId.equals("-1")) {
                params.add(BasicNameValuePair("rowseqid", "t::row_$rowIndex"))
            } else {
                params.add(BasicNameValuePair("rowseqid", "${rowId}_$rowIndex"))
            }
            // Formula fields in subforms use calculateFormulaAPI.do, while all other input goes to
            // generateJSAPI.do.
            if (isFormula) {
                params.add(BasicNameValuePair("isFormula", "true"))
                return URLPair(
                    ZCURL.getCreatorServerURL() + "/calculateFormulaAPI.do",
                    params,
                    zcApi
                )
            } else {
                return URLPair(
                    ZCURL.getCreatorServerURL() + "/generateJSAPI.do",
                    params,
                    zcApi
                )
            }
        }

        /**
         * Builds the SubForm On Add Row request on the caller's list. The new row is always given
         * a temporary id, because it has no server id yet.
         */
        fun subFormAddRow(
            appLinkName: String,
            formLinkName: String,
            fieldLinkName: String,
            appOwner: String,
            params: MutableList<BasicNameValuePair>,
            rowIndex: Int
        ): URLPair {
            val zcApi =
                ZCAPI("Deluge", appLinkName, appOwner, ZCComponentType.FORM, formLinkName, "Action: SubForm On Add Row")
            params.addAll(ZCURL.getDefaultParams())
            params.add(BasicNameValuePair("sharedBy", appOwner))
            params.add(BasicNameValuePair("appLinkName", appLinkName))
            params.add(BasicNameValuePair("formLinkName", formLinkName))
            params.add(BasicNameValuePair("fieldName", fieldLinkName))
            params.add(BasicNameValuePair("linkNameBased", "true"))
            params.add(BasicNameValuePair("zc_mversion", "v1"))
            // rowactiontype tells the shared endpoint which row event happened; the delete builder
            // sends "ondeleterow" instead.
            params.add(BasicNameValuePair("rowactiontype", "onaddrow"))
            params.add(BasicNameValuePair("rowseqid", "t::row_$rowIndex"))
            // Marks the new row's status as added using a structured key, for example subform
            // "Items" and rowIndex 2 give the key "SF(Items).FD(t::row_2).SV(record::status)" with
            // the value "added".
            params.add(BasicNameValuePair("SF($fieldLinkName).FD(t::row_$rowIndex).SV(record::status)", "added"))

            return URLPair(
                ZCURL.getCreatorServerURL() + "/generateJSAPI.do",
                params,
                zcApi
            )

        }

        /**
         * Builds the Subform On Delete Row request on the caller's list, naming the deleted row
         * with the same rowseqid rule as subFormOnUser.
         */
        fun subFormDeleteRow(
            appLinkName: String,
            formLinkName: String,
            fieldLinkName: String,
            appOwner: String,
            params: MutableList<BasicNameValuePair>,
            rowId: String,
            rowIndex: Int
        ): URLPair {
            val zcApi =
                ZCAPI("Deluge", appLinkName, appOwner, ZCComponentType.FORM, formLinkName, "Action: Subform On Delete Row")
            params.addAll(ZCURL.getDefaultParams())
            params.add(BasicNameValuePair("sharedBy", appOwner))
            params.add(BasicNameValuePair("appLinkName", appLinkName))
            params.add(BasicNameValuePair("formLinkName", formLinkName))
            params.add(BasicNameValuePair("fieldName", fieldLinkName))
            params.add(BasicNameValuePair("linkNameBased", "true"))
            params.add(BasicNameValuePair("zc_mversion", "v1"))
            params.add(BasicNameValuePair("rowactiontype", "ondeleterow"))
            // A rowId of "-1" means the row was never saved, so its temporary id "t::row_<index>"
            // is used; otherwise the row is sent as "<rowId>_<index>".
            if (rowId.equals("-1")) {
                params.add(BasicNameValuePair("rowseqid", "t::row_${rowIndex}"))
            } else {
                params.add(BasicNameValuePair("rowseqid", "${rowId}_$rowIndex"))
            }

            return URLPair(
                ZCURL.getCreatorServerURL() + "/generateJSAPI.do",
                params,
                zcApi
            )
        }

        /**
         * Builds the XML write request. The XML payload goes as a parameter, not in the path, and
         * the endpoint is fixed at /api/xml/write.
         */
        fun xmlWriteURL(
            appOwner: String, appLinkName: String, xmlString: String, useCreatorDomain: Boolean
        ): URLPair {
            val params = ZCURL.getParamsWithOwner(appOwner)
            params.add(BasicNameValuePair("XMLString", xmlString))
            // When a portal id is set, appLinkName is taken from ZOHOCreator.currentApplication
            // rather than from the argument, and the !! throws if no current application is set at
            // that time.
            if (ZOHOCreator.portalID != 0L) {
                params.add(BasicNameValuePair("appLinkName", ZOHOCreator.currentApplication!!.appLinkName))
            }

            // The ZCAPI carries no component type or link name because the target is given inside
            // the XML.
            val zcApi = ZCAPI("Xml Write", appLinkName, appOwner, null, null, null)

            var urlStr = ZCURL.getCreatorServerURL()
            // With useCreatorDomain, a base URL containing the app-specific host has that part
            // replaced; any other base URL is swapped for the fixed public host. The auth token
            // parameter is removed in both cases.
            if (useCreatorDomain) {
                urlStr = if (urlStr.contains("appcreator.zoho.com")) {
                    urlStr.replace("appcreator.zoho.com", "creator.zoho.com")
                } else {
                    "https://creator.zoho.com"
                }
                ZCURL.removeAuthToken(params)
            }
            // The path is appended after the host choice, so both branches end in /api/xml/write.
            urlStr += "/api/xml/write"

            return URLPair(urlStr, params, zcApi)
        }

        /**
         * Builds the button-click request for the shared generateJSAPI.do endpoint. Unlike the
         * other V1 action builders, it adds no formAccessType, zc_mversion or locale.
         */
        fun buttonOnClick(
            appLinkName: String,
            formLinkName: String,
            buttonName: String,
            appOwner: String,
            additionalParams: List<BasicNameValuePair>
        ): URLPair {
            val zcApi = ZCAPI("Submit Form", appLinkName, appOwner, ZCComponentType.FORM, formLinkName, null)
            // Starts from a fresh list that the defaults are copied into, so the caller's
            // additionalParams list is only read, never changed.
            val params = ArrayList<BasicNameValuePair>()
            params.addAll(ZCURL.getDefaultParams())
            params.add(BasicNameValuePair("sharedBy", appOwner))
            params.add(BasicNameValuePair("appLinkName", appLinkName))
            params.add(BasicNameValuePair("formLinkName", formLinkName))
            params.add(BasicNameValuePair("linkNameBased", "true"))
            params.add(BasicNameValuePair("buttonName", buttonName))
            params.addAll(additionalParams)
            return URLPair(ZCURL.getCreatorServerURL() + "/generateJSAPI.do", params, zcApi)
        }



        /**
         * Builds one page of lookup options for a field. startIndex moves through the pages, and
         * the search, subform and offline arguments add keys only when present; the application
         * argument is not read in this body.
         */
        fun lookupChoices(appLinkName: String,
                          formLinkName: String,
                          appOwner: String,
                          lookupFieldName: String,
                          startIndex: Int,
                          searchValue: String?,
                          subformComponent: String?,
                          formAccessType: Int,
                          additionalParams: List<BasicNameValuePair>,
                          offline: Boolean,
                          lastSyncTime: String?,
                          largeLimit: Boolean,
                          combinedSearchVals: String?,
                          application: ZCApplication? = null
        ): URLPair {
            val zcApi = ZCAPI("Lookup", appLinkName, appOwner, ZCComponentType.FORM, formLinkName, null)
            val params = ZCURL.getDefaultParams()
            // largeLimit picks a page size of 200 instead of 50; the caller must step startIndex
            // by the same amount to avoid gaps or overlap.
            if (largeLimit) {
                params.add(BasicNameValuePair("limit", "200"))
            } else {
                params.add(BasicNameValuePair("limit", "50"))
            }
            params.add(BasicNameValuePair("appendRows", "true"))
            params.add(BasicNameValuePair("startindex", startIndex.toString() + ""))
            params.add(BasicNameValuePair("zcRefValue", "true"))
            params.add(
                BasicNameValuePair(
                    "zc_locale",
                    ZOHOCreator.deviceLocale.language + "_" + ZOHOCreator.deviceLocale.country
                )
            )
            if (ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(appLinkName + "_" + appOwner) != null) {
                params.add(
                    BasicNameValuePair(
                        "zc_language",
                        ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(appLinkName + "_" + appOwner)
                    )
                )
            }
            // combinedSearchVals takes precedence: when it is non-null, searchValue is ignored
            // even if it is set. A null or empty searchValue adds no search key.
            if (combinedSearchVals != null) {
                params.add(BasicNameValuePair("combinedSearchVals", combinedSearchVals))
            } else if (searchValue != null && searchValue.length != 0) {
                params.add(BasicNameValuePair("searchValue", searchValue))
            }
            if (subformComponent != null) {
                params.add(BasicNameValuePair("subformcomponent", subformComponent))
            }
            // The owner is sent as zc_ownername and also appears in the path below.
            params.add(BasicNameValuePair("zc_ownername", appOwner))
            params.add(BasicNameValuePair("formAccessType", "$formAccessType"))
            // In offline mode the flag goes out as the text "true" together with lastsynctime;
            // lastSyncTime may be null and is passed through unchecked.
            if (offline) {
                params.add(BasicNameValuePair("offline", offline.toString() + ""))
                params.add(BasicNameValuePair("lastsynctime", lastSyncTime))
            }
            params.addAll(additionalParams)
            // Example: owner "jdoe", app "orders", form "Order" and field "Customer" give
            // <server>/api/jdoe/json/orders/form/Order/lookup/Customer/options/.
            val urlString = ZCURL.getCreatorServerURL() + "/api/" + appOwner + "/json/" + appLinkName + "/form/" + formLinkName + "/lookup/" + lookupFieldName + "/options/"


            return URLPair(urlString, params, zcApi)
        }

        /**
         * Builds the file upload request on the caller's list. The auth token is first collected
         * into a scratch list and then copied over, followed by the scope, owner, app and access
         * type.
         */
        fun newFileUploadURL(
            sharedBy: String, appLinkName: String, formLinkName: String, formAccessType: Int, params: MutableList<BasicNameValuePair>
        ): URLPair {
            val zcApi = ZCAPI("File Upload", appLinkName, sharedBy, ZCComponentType.FORM, formLinkName, null)
            val newParams = ArrayList<BasicNameValuePair>()
            ZCURL.getAuthtokenAsParam(newParams)
            params.addAll(newParams)
            params.add(BasicNameValuePair("scope", "mcreatorapi,creatorapi,crmapi"))
            params.add(BasicNameValuePair("sharedBy", sharedBy))
            params.add(BasicNameValuePair("appLinkName", appLinkName))
            params.add(BasicNameValuePair("formAccessType", "" + formAccessType))
            var urlString = ZCURL.getCreatorServerURL()
            // For this one fixed owner, app and form combination, the auth token is stripped again
            // and the fixed public host replaces the configured server URL.
            if (sharedBy == "zoho1" && appLinkName == "support" && formLinkName == "Feedback") {
                ZCURL.removeAuthToken(params)
                urlString = "https://creator.zoho.com"
            }
            // The upload path is appended after the host choice, so both hosts use
            // /mfileupload.do.
            urlString += "/mfileupload.do"


            return URLPair(urlString, params, zcApi)
        }

        /**
         * Builds the request that downloads an image's annotation JSON. The file is addressed by a
         * derived filepath and the record link id; fileId and fieldLinkName only shape that path.
         */
        fun getAnnotateJson(
            recLinkId: String,
            fileId: Long,
            appOwner: String,
            appLinkName: String,
            viewLinkName: String,
            fieldLinkName: String,
            subFormFieldName: String?,
            application: ZCApplication?
        ): URLPair {
            val zcApi = ZCAPI("Download Annotate Json", appLinkName, appOwner, ZCComponentType.FORM, viewLinkName, null)
            val params = ZCURL.getDefaultParams()
            params.add(BasicNameValuePair("sharedBy", appOwner))
            params.add(BasicNameValuePair("appLinkName", appLinkName))
            params.add(BasicNameValuePair("viewLinkName", viewLinkName))
            params.add(BasicNameValuePair("isannotation", "true"))
            params.add(BasicNameValuePair("reclinkid", recLinkId + ""))

            var fieldFileUrl: String? = null
            // For a subform field, fieldLinkName is sent in dotted form, for example subform
            // "Items" and field "Photo" give "Items.Photo". For a top-level field no fieldLinkName
            // parameter is sent at all.
            if (subFormFieldName != null) {
                params.add(BasicNameValuePair("subFormFieldName", subFormFieldName))
                fieldFileUrl = subFormFieldName + "." + fieldLinkName
                params.add(BasicNameValuePair("fieldLinkName", fieldFileUrl))
            }
            // Example: fileId 42 and field "Photo" give filepath "/42_Photo_annotate". The
            // undotted field name is used here even for subform fields.
            params.add(BasicNameValuePair("filepath", "/" + fileId + "_" + fieldLinkName + "_annotate"))

            // Headers are added only when an application is supplied; otherwise the URLPair is
            // built with a null header.
            val header = if (application == null) null else ZCURLNew.getDefaultHeaders(application)
            return URLPair(ZCURL.getCreatorServerURL() + "/DownloadFileFromMig.do", params, zcApi, header)
        }

        /**
         * Builds the download request for the original, unannotated image, reusing the annotation
         * endpoint with the caller's file path.
         */
        fun getFileUploadURLForNonAnnotatedOrigImage(
            recLinkId: String,
            filepath: String,
            appOwner: String,
            appLinkName: String,
            viewLinkName: String,
            subFormFieldLinkName: String,
            fieldLinkName: String
        ): URLPair {
            val zcApi = ZCAPI("Download File", appLinkName, appOwner, ZCComponentType.FORM, viewLinkName, null)
            val params = ZCURL.getDefaultParams()
            // A leading slash is always prepended, so a filepath such as "abc/photo.jpg" becomes
            // "/abc/photo.jpg"; callers pass it without the slash.
            params.add(BasicNameValuePair("filepath", "/$filepath"))
            params.add(BasicNameValuePair("reclinkid", "$recLinkId"))
            params.add(BasicNameValuePair("sharedBy", appOwner))
            params.add(BasicNameValuePair("appLinkName", appLinkName))
            params.add(BasicNameValuePair("viewLinkName", viewLinkName))
            params.add(BasicNameValuePair("isannotation", "true"))
            val subFormFieldLenth: Int = subFormFieldLinkName.length
            // An empty subform or field link name leaves that key out, so an empty string means
            // "not a subform field" or "no field" here.
            if (subFormFieldLenth > 0) {
                params.add(BasicNameValuePair("subFormFieldName", subFormFieldLinkName))
            }
            if (fieldLinkName.length > 0) {
                params.add(BasicNameValuePair("fieldLinkName", fieldLinkName))
            }

            return URLPair(ZCURL.getCreatorServerURL() + "/DownloadFileFromMig.do", params, zcApi)
        }

        /**
         * Builds the request for a field's preset image. It uses lowercase parameter names
         * (applinkname, formname, fieldname) instead of the camel-case ones used elsewhere.
         */
        fun getPresetImageDownloadUrl(
            appOwner: String, appLinkName: String, formName: String, fieldLinkName: String
        ): URLPair {
            val zcApi = ZCAPI("Get Image File", appLinkName, appOwner, ZCComponentType.FORM, formName, null)
            val params = ZCURL.getDefaultParams()
            params.add(BasicNameValuePair("zc_ownername", appOwner))
            params.add(BasicNameValuePair("applinkname", appLinkName))
            params.add(BasicNameValuePair("formname", formName))
            params.add(BasicNameValuePair("fieldname", fieldLinkName))
            return URLPair(ZCURL.getCreatorServerURL() + "/getimagefile.do", params, zcApi)
        }

        /**
         * Builds a lookup of one CRM record by id against the CRM server. The list holds only the
         * auth token, scope, id and language values, with no default Creator parameters.
         */
        fun crmLookupChoiceByID(crmModuleType: String, recordId: String): URLPair {
            val zcApi = ZCAPI("CRM Lookup By Record ID", null, null, ZCComponentType.FORM, null, "CRM Module Type: $crmModuleType")
            val params = ArrayList<BasicNameValuePair>()
            ZCURL.getAuthtokenAsParam(params)
            params.add(BasicNameValuePair("scope", "crmapi"))
            params.add(BasicNameValuePair("id", recordId))
            params.add(
                BasicNameValuePair(
                    "zc_locale",
                    ZOHOCreator.deviceLocale.language + "_" + ZOHOCreator.deviceLocale.country
                )
            )
            // CRM calls have no app argument, so the language key is built from
            // ZOHOCreator.currentApplication, and zc_language is skipped when there is no current
            // application.
            val currentApplication = ZOHOCreator.currentApplication
            if (currentApplication != null && ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(currentApplication.appLinkName + "_" + currentApplication.appOwner) != null) {
                params.add(
                    BasicNameValuePair(
                        "zc_language",
                        ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(currentApplication.appLinkName + "_" + currentApplication.appOwner)
                    )
                )
            }
            return URLPair(ZCURL.getCRMServerURL() + "/crm/private/json/$crmModuleType/getRecordById", params, zcApi)
        }

        /**
         * Builds the CRM lookup list request. It picks one of three endpoints: the active users
         * list, a plain paged record list, or a paged global search.
         */
        fun crmLookupChoices(startIndex: Int, crmModuleType: String, searchWord: String?): URLPair {
            val zcApi = ZCAPI("CRM Lookup", null, null, ZCComponentType.FORM, null, "CRM Module Type: $crmModuleType")
            val params = ArrayList<BasicNameValuePair>()
            ZCURL.getAuthtokenAsParam(params)
            params.add(BasicNameValuePair("scope", "crmapi"))
            params.add(
                BasicNameValuePair(
                    "zc_locale",
                    ZOHOCreator.deviceLocale.language + "_" + ZOHOCreator.deviceLocale.country
                )
            )
            val currentApplication = ZOHOCreator.currentApplication
            if (currentApplication != null && ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(currentApplication.appLinkName + "_" + currentApplication.appOwner) != null) {
                params.add(
                    BasicNameValuePair(
                        "zc_language",
                        ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(currentApplication.appLinkName + "_" + currentApplication.appOwner)
                    )
                )
            }

            // The module name is compared ignoring case, so "users" also selects getUsers; this
            // branch adds no paging or search parameters.
            if (crmModuleType.equals("Users", ignoreCase = true)) {
                params.add(BasicNameValuePair("type", "ActiveUsers"))
                return URLPair(ZCURL.getCRMServerURL() + "/crm/private/json/Users/getUsers", params, zcApi)
            } else if (searchWord == null || searchWord == "") {
                params.add(BasicNameValuePair("limit", "50"))
                params.add(BasicNameValuePair("appendRows", "true"))
                params.add(BasicNameValuePair("fromIndex", startIndex.toString() + ""))
                params.add(BasicNameValuePair("toIndex", "" + (startIndex + 50)))
                return URLPair(ZCURL.getCRMServerURL() + "/crm/private/json/$crmModuleType/getRecords", params, zcApi)
            } else {
                params.add(BasicNameValuePair("limit", "50"))
                params.add(BasicNameValuePair("appendRows", "true"))
                params.add(BasicNameValuePair("fromIndex", startIndex.toString() + ""))
                params.add(BasicNameValuePair("toIndex", "" + (startIndex + 50)))
                params.add(BasicNameValuePair("searchWord", searchWord))
                return URLPair(ZCURL.getCRMServerURL() + "/crm/private/json/$crmModuleType/getGSearchRecords", params, zcApi)
            }
        }

        /**
         * Builds a request for one record from the CRM v2 API. It puts the module and record id in
         * the path and carries no auth parameters or headers of its own.
         */
        fun crmLookupChoicesByRecordIdURLForNewAPI(crmModuleType: String, recordId: String): URLPair {
            val zcApi = ZCAPI("CRM V2 Lookup", null, null, ZCComponentType.FORM, null, "CRM Module Type: $crmModuleType")
            var modulePrefix = crmModuleType
            // Four module names are rewritten to the names used in the path, for example
            // "SalesOrders" becomes "Sales_Orders" and "Users" becomes "users"; any other name,
            // such as "Leads", is used unchanged.
            when (crmModuleType) {
                "SalesOrders" -> modulePrefix = "Sales_Orders"
                "Users" -> modulePrefix = "users"
                "PurchaseOrders" -> modulePrefix = "Purchase_Orders"
                "PriceBooks" -> modulePrefix = "Price_Books"
            }

            val params = ArrayList<BasicNameValuePair>()
            // This comparison is case-sensitive, unlike the one in crmLookupChoices, so only
            // exactly "Users" adds type ActiveUsers.
            if (crmModuleType == "Users") {
                params.add(BasicNameValuePair("type", "ActiveUsers"))
            }

            return URLPair(ZCURL.getCRMServerURL() + "/crm/v2/" + modulePrefix + "/" + recordId, params, zcApi)
        }

        /**
         * Builds the request for CRM values through the Creator mobile API. It either fetches one
         * CRM record by crmRecId or lists a page that can be filtered by word.
         */
        fun crmLookChoicesURLForCreatorNewAPI(
            crmModuleType: String,
            appOwner: String,
            appLinkName: String,
            formLinkName: String,
            id: Long,
            crmRecId: String?,
            rowIndex: Int,
            word: String?
        ): URLPair {
            val zcApi = ZCAPI("CRM Creator V2 Lookup", null, null, ZCComponentType.FORM, null, "CRM Module Type: $crmModuleType")
            val params = ZCURL.getDefaultParams()
            // id is numeric and is converted to text by joining it with an empty string.
            params.add(BasicNameValuePair("id", "" + id))

            if (crmModuleType == "Users") {
                params.add(BasicNameValuePair("type", "ActiveUsers"))
            }

            // When crmRecId is given, the word and paging arguments are ignored.
            if (crmRecId != null) {
                params.add(BasicNameValuePair("crmRecId", crmRecId))
            } else {
                if (word != null && word != "") {
                    params.add(BasicNameValuePair("word", word))
                }
                // A rowIndex of -1 turns paging off entirely; otherwise, for example, rowIndex 120
                // gives 120/50 + 1 = page 3, and rowIndex 0 to 49 all give page 1.
                if (rowIndex != -1) {
                    // pages hold 50 records each and are numbered from 1
                    params.add(BasicNameValuePair("page", "" + (rowIndex / 50 + 1)))
                    params.add(BasicNameValuePair("per_page", "50"))
                    params.add(BasicNameValuePair("isParam", "true"))
                }
            }

            return URLPair(ZCURL.getCreatorServerURL() + "/mobileapi/v2/" + appOwner + "/" + appLinkName + "/form/" + formLinkName + "/getcrmvalues", params, zcApi)
        }

    }


/**
 * Builders for /api/v2 endpoints. Most attach headers from ZCURLNew, and the methods ending in
 * Bookings use the /api/v2/temp paths with only an auth token parameter and no headers.
 */
object V2 {

    /**
     * Builds the v2 form metadata request. Here the caller's extras come before the offline flag
     * and locale, the reverse of V1, and no ZCAPI is attached.
     */
    fun formMetaURL(appLinkName:String,compLinkName:String,appOwner:String,
                    formAccessType:Int,additionalParams:List<BasicNameValuePair>?,
                    fromOfflineManager:Boolean, application: ZCApplication? = null):URLPair
    {
        val params = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        // id_required "true" is always sent with v2 metadata requests, both here and in
        // editFormMetaURL.
        params.add(BasicNameValuePair("id_required","true"))
        if(additionalParams != null)
        {
            params.addAll(additionalParams)
        }

        if(fromOfflineManager)
        {
            params.add(BasicNameValuePair("isOffline","true"))
        }
        params.add(BasicNameValuePair("zc_locale",ZOHOCreator.deviceLocale.language+"_"+ZOHOCreator.deviceLocale.country))
        if(ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner] != null){
            params.add(BasicNameValuePair("zc_language",ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner]))
        }

        // Headers come from ZCURLNew.getHeaderForForm, which is given the application even when it
        // is null.
        val headers = ZCURLNew.getHeaderForForm(application)
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+compLinkName+"/meta",params,null,headers)
    }


    /**
     * Builds the edit-metadata request. It uses the same /meta path as formMetaURL and tells them
     * apart by the fixed formAccessType "3" plus the viewLinkName and ID parameters.
     */
    fun editFormMetaURL(appOwner:String, appLinkName:String, viewLinkName:String, formLinkName:String,
                        recordLinkId:String,additionalParams:List<BasicNameValuePair>,application: ZCApplication?):URLPair
    {
        val params = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("formAccessType","3"))
        params.add(BasicNameValuePair("id_required","true"))
        // The extras are appended before viewLinkName and ID, so those two always follow any
        // caller entries in the list.
        params.addAll(additionalParams)
        params.add(BasicNameValuePair("viewLinkName",viewLinkName))
        params.add(BasicNameValuePair("ID",recordLinkId))
        params.add(BasicNameValuePair("zc_locale",ZOHOCreator.deviceLocale.language + "_" + ZOHOCreator.deviceLocale.country))
        if(ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner] != null){
            params.add(BasicNameValuePair("zc_language",ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner]))
        }

        val headers = ZCURLNew.getHeaderForForm(application)
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/meta",params,null,headers)
    }


    /**
     * Builds the v2 record submit request. It posts to the form path with no /meta suffix and
     * sends only the defaults and the caller's extras; addingRelatedRecord is not read here.
     */
    fun submitRecordURL(appOwner:String, appLinkName:String, compLinkName:String,
                        addingRelatedRecord:Boolean, additionalParams:List<BasicNameValuePair>?, application: ZCApplication?):URLPair
    {
        val params = ZCURL.getDefaultParams()

        if(additionalParams != null)
        {
            params.addAll(additionalParams)
        }

        val zcURL = ZCURL.getCreatorServerURL()

        val header = ZCURLNew.getHeaderForForm(application)

        return URLPair(zcURL+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+compLinkName,params,null,header)
    }


    /**
     * Builds the v2 edit request for one record. It addresses the record under the report path,
     * for example report "All_Orders" and id "1234" give .../report/All_Orders/1234.
     */
    fun editRecordURL(appOwner:String,appLinkName:String,reportLinkName:String?,
                      recordId:String?,additionalParams:List<BasicNameValuePair>?,application: ZCApplication?):URLPair
    {
        val params = ZCURL.getDefaultParams()
        if(additionalParams != null)
        {
            params.addAll(additionalParams)
        }
        val zcURL = ZCURL.getCreatorServerURL()
        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(zcURL+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"report"+"/"+reportLinkName+"/"+recordId,params,null,header)
    }

    /**
     * Builds the v2 bulk edit request. It targets the report itself with no record segment, and
     * the records to change must come in additionalParams.
     */
    fun bulkEditRecordURL(appOwner:String,appLinkName:String,
                          reportLinkName:String?,additionalParams:List<BasicNameValuePair>?,application: ZCApplication?):URLPair
    {
        val params = ZCURL.getDefaultParams()
        if(additionalParams != null)
        {
            params.addAll(additionalParams)
        }
        params.add(BasicNameValuePair("zc_locale",ZOHOCreator.deviceLocale.language + "_" + ZOHOCreator.deviceLocale.country))
        if(ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner] != null){
            params.add(BasicNameValuePair("zc_language",ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner]))
        }

        val zcURL = ZCURL.getCreatorServerURL()

        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(zcURL+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"report"+"/"+reportLinkName,params,null,header)
    }

    /**
     * Builds the v2 bulk edit metadata request. Owner and link name come from zcApp, it reuses the
     * form /meta path with formAccessType "4", and it uses the app's default headers instead of
     * the form headers.
     */
    fun bulkEditFormMetaURL(zcApp:ZCApplication,viewLinkName:String,formLinkName:String):URLPair
    {
        val appOwner = zcApp.appOwner
        val appLinkName = zcApp.appLinkName
        val apiDetails = ZCAPI("Bulk Edit Form",appLinkName,appOwner,ZCComponentType.REPORT,viewLinkName,null)

        val params = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("formAccessType","4"))
        params.add(BasicNameValuePair("viewLinkName",viewLinkName))
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/meta",params,apiDetails,ZCURLNew.getDefaultHeaders(zcApp))
    }

    /**
     * Builds one page of v2 lookup options. The page size is always 200, so fromIndex should step
     * by 200; the search key is sent as "searchkey" only when non-empty.
     */
    fun lookupChoices(appLinkName:String,formLinkName:String,appOwner:String,
                      lookupFieldName:String,fromIndex:Int,searchKey:String?,formAccessType:Int,additionalParams:List<BasicNameValuePair>?,application: ZCApplication?):URLPair
    {
        val componentType = ZCComponentType.FORM
        val params = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("formAccessType", formAccessType.toString()))
        params.add(BasicNameValuePair("from",fromIndex.toString()))
        params.add(BasicNameValuePair("limit","200"))
        if(searchKey!=null && searchKey.length!=0){
            params.add(BasicNameValuePair("searchkey",searchKey))
        }
        if(additionalParams != null){
            params.addAll(additionalParams)
        }
        val locale = ZOHOCreator.deviceLocale.language + "_" + ZOHOCreator.deviceLocale.country
        params.add(BasicNameValuePair("zc_locale",locale))
        if(ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner] != null){
            val locale = ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner]
            params.add(BasicNameValuePair("zc_language",locale))
        }

        // The options path uses /field/<name>/options under the form, for example field "Customer"
        // gives .../form/Order/field/Customer/options.
        val headers:HashMap<String, String> = ZCURLNew.getHeaderForForm(application)

        val url = ZCURL.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+lookupFieldName+"/"+"options"
        return URLPair(url,params,null,headers)
    }

    /**
     * Builds one chunk of the full option download for offline use, for example offset 400 and
     * chunkSize 200 send from=400 and limit=200. The caller moves offset forward by chunkSize
     * between calls.
     */
    fun offlineLookupChoiceDownloadURL(appLinkName:String,
                                       formLinkName:String, appOwner:String, fieldLinkName:String,
                                       formAccessType:Int, offset:Int, chunkSize:Int):URLPair
    {
        val params = ArrayList<BasicNameValuePair>()
        // This request has no headers, so the auth token is put into the parameters instead.
        ZCURL.getAuthtokenAsParam(params)
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        params.add(BasicNameValuePair("from",offset.toString()))
        params.add(BasicNameValuePair("limit",chunkSize.toString()))
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"getalloptions",params,null)
    }

    /**
     * Builds the v2 Form On Load request from a fresh list. It copies the caller's extras instead
     * of changing them, sends no default or auth token parameters, and relies on the app's default
     * headers.
     */
    internal fun formOnload(appLinkName:String, formLinkName:String, appOwner:String,
                   additionalParams:ArrayList<BasicNameValuePair>,formAccessType:Int,zcApp:ZCApplication):URLPair
    {
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: Form On Load")
        val params = ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        params.addAll(additionalParams)
        params.add(BasicNameValuePair("zc_locale",ZOHOCreator.deviceLocale.language + "_" + ZOHOCreator.deviceLocale.country))
        if(ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner] != null){
            params.add(BasicNameValuePair("zc_language",ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner]))
        }
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"onload",params,apiDetails,ZCURLNew.getDefaultHeaders(zcApp))
    }

    /**
     * Builds the v2 field input or formula request on the caller's list. The auth token and access
     * type are appended to it, and the same list becomes the URLPair's parameters.
     */
    internal fun fieldOnUserInput(appLinkName:String,formLinkName:String,fieldLinkName:String,
                         appOwner:String,addtionalParams:ArrayList<BasicNameValuePair>,
                         isFormula:Boolean,formAccessType:Int, application: ZCApplication?):URLPair
    {
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: Field On User Input")
        ZCURL.getAuthtokenAsParam(addtionalParams)
        addtionalParams.add(BasicNameValuePair("formAccessType",formAccessType.toString()))

        val header = ZCURLNew.getHeaderForForm(application)

        val url:URLPair
        // isFormula picks the path suffix, calculateformula or onuserinput; no isFormula parameter
        // is sent in v2.
        if(isFormula){
            url = URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"calculateformula",addtionalParams,apiDetails,header)
        }
        else {
            url = URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"onuserinput",addtionalParams,apiDetails,header)
        }
        return url
    }

    /**
     * Builds the v2 subform field request on the caller's list, adding rowNumber and rowSeqID. The
     * field segment of the path is "<fieldLinkName>.<subFormFieldLinkName>", for example
     * "Qty.Items".
     */
    internal fun subFormOnUser(appLinkName:String, formLinkName:String,
                      subFormFieldLinkName:String, fieldLinkName:String, appOwner:String,
                      addtionalParams:MutableList<BasicNameValuePair>, isFormula:Boolean,
                      rowNumber:Int, id:String, formAccessType:Int, application: ZCApplication?):URLPair
    {
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: Subform Field On User Input")
        ZCURL.getAuthtokenAsParam(addtionalParams)
        addtionalParams.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        addtionalParams.add(BasicNameValuePair("rowNumber",rowNumber.toString()))
        // Same row id rule as V1, but with the keys rowNumber and rowSeqID: id "-1" and row 4 give
        // "t::row_4", and id "1234" with row 4 gives "1234_4".
        if(id.equals("-1"))
        {
            addtionalParams.add(BasicNameValuePair("rowSeqID","t::row_"+rowNumber))
        }
        else
        {
            addtionalParams.add(BasicNameValuePair("rowSeqID",id+"_"+rowNumber))
        }

        val header = ZCURLNew.getHeaderForForm(application)

        val urlPair:URLPair
        // Formula and input calls share every parameter; only the last path segment differs.
        if(isFormula)
        {
            urlPair = URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"."+subFormFieldLinkName+"/"+"calculateformula",addtionalParams,apiDetails,header)
        }
        else
        {
            urlPair = URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"."+subFormFieldLinkName+"/"+"onuserinput",addtionalParams,apiDetails,header)
        }
        return urlPair
    }

    /**
     * Builds the v2 subform delete-row request on the caller's list. The subform is addressed by
     * fieldLinkName in the path, and the row is identified by rowNumber and rowSeqID.
     */
    internal fun subFormDeleteRow(appLinkName:String, formLinkName:String,
                         fieldLinkName:String, appOwner:String,
                         addtionalParams:MutableList<BasicNameValuePair>,
                         id:String, rowNumber:Int,
                         formAccessType:Int, application: ZCApplication?):URLPair
    {
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: Subform On Delete Row")
        ZCURL.getAuthtokenAsParam(addtionalParams)
        addtionalParams.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        addtionalParams.add(BasicNameValuePair("rowNumber",rowNumber.toString()))
        if(id.equals("-1"))
        {
            addtionalParams.add(BasicNameValuePair("rowSeqID","t::row_"+rowNumber))
        }
        else
        {
            addtionalParams.add(BasicNameValuePair("rowSeqID",id+"_"+rowNumber))
        }
        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"deleterow",addtionalParams,apiDetails,header)
    }

    /**
     * Builds the v2 subform add-row request on the caller's list. The row always gets the
     * temporary id "t::row_<rowNumber>", since a new row has no server id.
     */
    internal fun subFormAddRow(appLinkName:String, formLinkName:String,
                      fieldLinkName:String, appOwner:String,
                      addtionalParams:MutableList<BasicNameValuePair>,
                      rowNumber:Int, formAccessType:Int, application: ZCApplication?):URLPair
    {
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: SubForm On Add Row")
        ZCURL.getAuthtokenAsParam(addtionalParams)
        addtionalParams.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        addtionalParams.add(BasicNameValuePair("rowNumber",rowNumber.toString()))
        addtionalParams.add(BasicNameValuePair("rowSeqID","t::row_"+rowNumber))
        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"addrow",addtionalParams,apiDetails,header)
    }


    /**
     * Builds the v2 button execute request. It sends formAccessType twice, once as recType, takes
     * no extra parameters and attaches no ZCAPI.
     */
    internal fun buttonOnClickURL(appLinkName:String,formLinkName:String,
                         buttonName:String, appOwner:String,
                         formAccessType:Int, application: ZCApplication?):URLPair
    {
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        params.add(BasicNameValuePair("recType",formAccessType.toString()))
        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"button"+"/"+buttonName+"/"+"execute",params,null,header)
    }

    /**
     * Builds the v2 upload request around the caller's list, which becomes the request parameters.
     * The field name is a path segment directly after the form, with no /field/ segment as in the
     * Bookings variant.
     */
    fun fileUploadURL(sharedBy:String,appLinkName:String,formLinkName:String,fieldLinkname:String,formAccessType:Int,
                      params:MutableList<BasicNameValuePair>, application: ZCApplication?):URLPair
    {

        val componentType = ZCComponentType.FORM
        val apiDetails = ZCAPI("File Upload",appLinkName,sharedBy,componentType,formLinkName,null)

        ZCURL.getDefaultParams()
        var creatorServerURL = ZCURL.getCreatorServerURL()
        // The same fixed owner, app and form combination as in V1 drops the auth token from the
        // caller's list and switches to the fixed public host.
        if((sharedBy=="zoho1")&&(appLinkName =="support")&&(formLinkName == "Feedback")){
            ZCURL.removeAuthToken(params)
            creatorServerURL = "https://creator.zoho.com"
        }
        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(creatorServerURL+"/api/v2/"+sharedBy+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+fieldLinkname+"/"+"uploadfile",params,apiDetails,header)
    }

    /**
     * Builds the Zia field calculation request. Locale entries come first and the caller's extras
     * after; headers are attached only when an application is given, through let.
     */
    fun ziaFieldCalculate(appLinkName: String, appOwnerName: String, formLinkName: String, fieldLinkName: String, additionalParams: List<BasicNameValuePair>, application: ZCApplication?): URLPair{
        val apiDetails = ZCAPI("Zia field API",appLinkName,appOwnerName,ZCComponentType.FORM,formLinkName, "Action: Zia field calculate api")
        val params = ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("zc_locale",ZOHOCreator.deviceLocale.language + "_" + ZOHOCreator.deviceLocale.country))
        if(ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwnerName] != null){
            params.add(BasicNameValuePair("zc_language", ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwnerName]))
        }
        params.addAll(additionalParams)
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/"+appOwnerName+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"ziacalculate",params,apiDetails,application?.let { ZCURLNew.getDefaultHeaders(it) })
    }

    /**
     * Builds the payment callback request under the /api/v2/temp path. It forwards the hosted page
     * id and session id as parameters and has no headers or ZCAPI.
     */
    fun getPaymentCallbackURL(appOwner: String, appLinkName: String, hostedPageId: String, sessionId: String):URLPair{
        val params = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("hostedpageid",hostedPageId))
        params.add(BasicNameValuePair("sessionid",sessionId))
        return URLPair("${ZCURL.getCreatorServerURL()}/api/v2/temp/$appOwner/$appLinkName/handlePaymentCallBack",params,null)
    }

    /**
     * Builds the feedback mail request. The target owner and app come from the portal when a
     * portal id is set, and from the global app owner otherwise.
     */
    fun getSendFeedbackMailURL(title: String, message: String): URLPair{
        var sharedByForFeedbackMail = ""
        var appLinkNameForFeedbackMail = ""
        // The !! operators throw if the fields for the chosen branch are unset, for example
        // portalSharedBy when portalID is non-zero. The empty initial values are always replaced.
        if(ZOHOCreator.portalID != 0L){
            sharedByForFeedbackMail = ZOHOCreator.portalSharedBy!!
            appLinkNameForFeedbackMail = ZOHOCreator.portalAppLinkName!!
        }else{
            sharedByForFeedbackMail = ZOHOCreator.appOwner!!
            appLinkNameForFeedbackMail = ZOHOCreator.appLinkName!!
        }
        val params = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("adminUserName",sharedByForFeedbackMail))
        params.add(BasicNameValuePair("appLinkName",appLinkNameForFeedbackMail))
        params.add(BasicNameValuePair("title",title))
        params.add(BasicNameValuePair("message",message))
        val updatedPath = ZCURL.getCreatorServerURL()+"/api/v2/temp/mobile/sendfeedbackmail";
        return URLPair(updatedPath,params,null)
    }

    /**
     * Convenience overload that forwards with fromOfflineManager false, so no isOffline entry is
     * added.
     */
    fun formMetaBookingsURL(appLinkName: String, formLinkName: String, appOwner: String, formAccessType: Int,
                            additionalParams: List<BasicNameValuePair>?):URLPair{
        return formMetaBookingsURL(appLinkName, formLinkName, appOwner, formAccessType, additionalParams, false)
    }

    /**
     * Builds the Bookings form metadata request. It uses only an auth token parameter, adds no
     * locale or headers, and calls the formmeta path under /api/v2/temp.
     */
    fun formMetaBookingsURL(appLinkName: String, formLinkName: String, appOwner: String, formAccessType: Int,
                            additionalParams: List<BasicNameValuePair>?, fromOfflineManager: Boolean):URLPair{
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        if(fromOfflineManager){
            params.add(BasicNameValuePair("isOffline","true"))
        }
        if(additionalParams != null){
            params.addAll(additionalParams)
        }
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+formLinkName+"/formmeta",params,null)
    }

    /**
     * Builds the Bookings form onload request on the caller's list, adding the auth token and
     * access type to it.
     */
    fun formOnloadBookings(appLinkName: String, formLinkName: String, appOwner: String, additionalParams: MutableList<BasicNameValuePair>, formAccessType: Int):URLPair{
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner, ZCComponentType.FORM,formLinkName,"Action: Form On Load")
        ZCURL.getAuthtokenAsParam(additionalParams)
        additionalParams.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+formLinkName+"/onload",additionalParams,apiDetails)
    }

    /**
     * Builds the Bookings edit onload request. It hits the same onload path as formOnloadBookings
     * and differs only by pkValue; a null pkValue is sent as the text "null" through toString.
     */
    fun formEditOnLoadBookings(appLinkName: String, formLinkName: String, appOwner: String, additionalparams: MutableList<BasicNameValuePair>, pkValue: String?, formAccessType: Int):URLPair{
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: Form Edit On Load")
        ZCURL.getAuthtokenAsParam(additionalparams)
        additionalparams.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        additionalparams.add(BasicNameValuePair("pkValue",pkValue.toString()))
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+formLinkName+"/onload",additionalparams,apiDetails)


    }

    /**
     * Builds the Bookings field request on the caller's list. Formula and input calls share the
     * execution path and differ only by the isFormula flag.
     */
    fun fieldOnUserBookings(appLinkName: String, formLinkName: String, fieldLinkName: String,
                            appOwner: String, addtionalParams: MutableList<BasicNameValuePair>, isFormula: Boolean,formAccessType: Int):URLPair{
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: Field On User Input")
        ZCURL.getAuthtokenAsParam(addtionalParams)
        addtionalParams.add(BasicNameValuePair("formAccessType","$formAccessType"))
        if(isFormula){
            addtionalParams.add(BasicNameValuePair("isFormula","true"))
        }
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/execution",addtionalParams,apiDetails)
    }

    /**
     * Builds the Bookings edit metadata request. It shares the formmeta path with
     * formMetaBookingsURL and is told apart by formAccessType "3", reclinkid and isEditRecord; the
     * !! throws when pkValue is null.
     */
    fun editFormMetaBookingsURL(appLinkName: String, appOwner: String, formLinkName: String, viewLinkName: String, pkValue: String?, additionalParams: List<BasicNameValuePair>?):URLPair{
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        params.add(BasicNameValuePair("formAccessType","3"))
        params.add(BasicNameValuePair("viewLinkName", viewLinkName))
        params.add(BasicNameValuePair("reclinkid",pkValue!! + ""))
        params.add(BasicNameValuePair("isEditRecord","true"))
        if(additionalParams != null){
            params.addAll(additionalParams)
        }
        val updatedPath:String = ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+formLinkName+"/formmeta"
        return URLPair(updatedPath,params,null)
    }

    /**
     * Builds the Bookings record submit request. It posts the auth token and the caller's extras
     * to the form path under /api/v2/temp.
     */
    fun submitRecordBookingsURL(appOwner: String, appLinkName: String, compLinkName: String, addingRelatedRecord: Boolean, additionalParams: List<BasicNameValuePair>?):URLPair{
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        if(additionalParams != null){
            params.addAll(additionalParams)
        }

        var orgURL = ZCURL.getCreatorServerURL()
        // For a related record, the host is rewritten the same way as in xmlWriteURL and the auth
        // token is removed from the parameters.
        if(addingRelatedRecord){
            orgURL = if(orgURL.contains("appcreator.zoho.com")){
                orgURL.replace("appcreator.zoho.com","creator.zoho.com")
            }else{
                "https://creator.zoho.com"
            }
            ZCURL.removeAuthToken(params)
        }
        val updatedPath:String = orgURL+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+compLinkName
        return URLPair(updatedPath,params,null)
    }

    /**
     * Builds the Bookings button request. It sends formAccessType twice, the second time as
     * recType, then the caller's extras, and posts to the button's execution path.
     */
    fun buttonOnClickBookingsUrl(appLinkName: String, formLinkName: String, buttonName: String, appOwner: String, formAccessType: Int, additionalParams: List<BasicNameValuePair>):URLPair{
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        params.add(BasicNameValuePair("recType",formAccessType.toString()))
        params.addAll(additionalParams)
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+formLinkName+"/button/"+buttonName+"/execution",params,null)
    }

    /**
     * Builds the Bookings edit record request, which addresses the record under
     * /view/<compLinkName>/<rowId> rather than under a report.
     */
    fun editRecordBookingsURL(appOwner: String, appLinkName: String, compLinkName: String, rowId: String?, additionalParams: List<BasicNameValuePair>?):URLPair{
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        if(additionalParams != null){
            params.addAll(additionalParams)
        }
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/view/"+compLinkName+"/"+rowId,params,null)
    }

    /**
     * Builds the Bookings upload request. It appends the auth token to the caller's list and uses
     * the /field/<name>/uploadfile path; the fixed owner, app and form combination gets the same
     * host switch as the other upload builders.
     */
    fun newFileUploadURLBookings(sharedBy: String, appLinkName: String, formLinkName: String, fieldLinkname: String, formAccessType: Int, params: MutableList<BasicNameValuePair>):URLPair{
        val componentType = ZCComponentType.FORM
        val apiDetails = ZCAPI("File Upload",appLinkName,sharedBy,componentType,formLinkName,null)
        ZCURL.getAuthtokenAsParam(params)
        var creatorServerURL = ZCURL.getCreatorServerURL()
        if((sharedBy=="zoho1")&&(appLinkName =="support")&&(formLinkName == "Feedback")){
            ZCURL.removeAuthToken(params)
            creatorServerURL = "https://creator.zoho.com"
        }
        return URLPair(creatorServerURL+"/api/v2/temp/"+sharedBy+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkname+"/uploadfile",params,apiDetails)
    }

    /**
     * Builds one page of Bookings lookup options with a fixed page size of 50, starting at
     * fromIDX. Only fromIndex and a non-empty searchKey affect the request.
     */
    fun lookupChoicesBookings(appLinkName: String, formLinkName: String, appOwner: String,
                              lookupFieldName: String, fromIndex: Int, searchKey: String?,
                              searchType: String?, chooseLookUpSearchIndex: Int,
                              additionalParams: List<BasicNameValuePair>?, fromLookup: Boolean,
                              reportLinkName: String?, leftJoinSearchCriteria: Boolean):URLPair{
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        params.add(BasicNameValuePair("fromIDX",fromIndex.toString()+""))
        params.add(BasicNameValuePair("limit","50"))
        if(searchKey != null && searchKey.isNotEmpty()){
            params.add(BasicNameValuePair("searchVal",searchKey))
        }
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+formLinkName+"/"+"field"+"/"+lookupFieldName+"/options",params,null)
    }

    /**
     * AR Set api with Params.
     * @param appLinkName- App Link Name
     * @param appOwner- App Owner Name
     * @param formLinkName- Form Link Name
     * @param fieldLinkName- Field Link Name
     * @param formAccessType- Form Access Type
     * @param arSetIDs- set IDs list
     * @return URl Pair
     */
    fun arSetApi(appLinkName:String,appOwner:String,formLinkName:String,fieldLinkName:String,formAccessType:Int,
                 arSetIDs:ArrayList<Long>,additionalParams:List<BasicNameValuePair>?,application: ZCApplication?):URLPair
    {
        // Builds the parameter list with the access type first, then the caller's extras, and then
        // the joined set ids.
        val apiDetails = ZCAPI("AR field API",appLinkName,appOwner,ZCComponentType.FORM,formLinkName, "Action: Fetch ARSet")
        val params = ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        if(additionalParams != null)
        {
            params.addAll(additionalParams)
        }
        //ar_set_ids=>1,2,3
        var arSetIDsString:String = ""
        var index:Int = 0
        val size = arSetIDs.size
        // Joins the ids with commas and no trailing separator, for example [7, 8, 9] gives
        // "7,8,9"; an empty list leaves the value as the empty string and still sends the key.
        while(index < size)
        {
            if(index == 0)
            {
                arSetIDsString = arSetIDs.get(index).toString()
            }
            else
            {
                arSetIDsString = arSetIDsString+","+arSetIDs.get(index)
            }
            index = index+1
        }
        params.add(BasicNameValuePair("ar_set_ids",arSetIDsString))
        // Form headers are used here, and the host comes from ZCURLNew.getCreatorServerURL rather
        // than ZCURL.
        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"ARsets",params,apiDetails,header)
    }


    /**
     * AR Model File Download API with Params.
     * @param appLinkName- App Link Name
     * @param appOwner- App Owner Name
     * @param formLinkName- Form Link Name
     * @param fieldLinkName- Field Link Name
     * @param formAccessType- Form Access Type
     * @param filePath- file path.
     * @return URl Pair
     */
    fun arAssetFileDownloadApi(appLinkName:String,appOwner:String,formLinkName:String,fieldLinkName:String,formAccessType:Int,
                                    filePath:String,additionalParams:List<BasicNameValuePair>?,application: ZCApplication?):URLPair
    {
        // filePath is sent exactly as given, with no leading slash added as the V1 download
        // builders do; the request goes to the ARdownload path of the field.
        val apiDetails = ZCAPI("AR field API",appLinkName,appOwner,ZCComponentType.FORM,formLinkName, "Action: ARModel thumbnail")
        val params = ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        params.add(BasicNameValuePair("filepath",filePath))
        if(additionalParams != null)
        {
            params.addAll(additionalParams)
        }
        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"ARdownload",params,apiDetails,header)
    }

    /**
     * AR Marker Download API with Params.
     * @param appOwner- App Owner Name
     * @param appLinkName- App Link
     * @param formLinkName- Form Link Name
     * @param fieldLinkName- Field Link Name
     * @param formAccessType- Form Access Type
     * @param arSetIds- set IDs list
     * @return URl Pair
     */
    fun getARMarkersDownloadUrl(zcApp:ZCApplication,appOwner:String,appLinkName:String,formLinkName:String,
                                fieldLinkName:String,formAccessType:Int,arSetIds:List<String>,
                                additionalParams:List<BasicNameValuePair>?):URLPair
    {
        // The set ids are already strings and are joined with commas, for example ["7", "8"] gives
        // "7,8". Headers come from zcApp's defaults, while appOwner and appLinkName come from the
        // explicit arguments.
        val apiDetails = ZCAPI("AR field API",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: Form ARmarkers download")
        val params = ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        params.add(BasicNameValuePair("ar_set_ids", arSetIds.joinToString(separator = ",")))
        if(additionalParams != null)
        {
            params.addAll(additionalParams)
        }
        return URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"ARmarkers",params,apiDetails,ZCURLNew.getDefaultHeaders(zcApp))
    }

}
}
