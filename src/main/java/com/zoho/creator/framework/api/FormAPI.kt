package com.zoho.creator.framework.api

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZCAPI
import com.zoho.creator.framework.utils.ZCURL
import com.zoho.creator.framework.utils.ZCURLNew
import com.zoho.creator.framework.utils.ZOHOCreator

/**
 * Builds request descriptions for form-related server calls. Each method returns a URLPair holding
 * the URL, its query parameters and a ZCAPI label; none of them performs the request.
 */
object FormAPI {


    /**
     * Endpoints that use link names, owner-scoped JSON paths and the generateJSAPI.do action
     * servlet.
     */
    object V1 {


        fun formMetaURL(
            appLinkName: String,
            formLinkName: String,
            appOwner: String,
            formAccessType: Int,
            additionalParams: List<BasicNameValuePair>?
        ): URLPair {
            // Delegates with isOffline set to false.
            return formMetaURL(appLinkName, formLinkName, appOwner, formAccessType, additionalParams, false)
        }

        fun formMetaURL(
            appLinkName: String,
            formLinkName: String,
            appOwner: String,
            formAccessType: Int,
            additionalParams: List<BasicNameValuePair>?,
            isOffline: Boolean
        ): URLPair {
            // The form's ZCAPI label uses FORM and the form link name.
            val zcApi =
                ZCAPI("Load Form", appLinkName, appOwner, ZCComponentType.FORM, formLinkName, null)
            val params = ZCURL.getParamsWithOwner(appOwner)
            params.add(BasicNameValuePair("metaData", "complete"))
            params.add(BasicNameValuePair("zcRefValue", "true"))
            params.add(
                BasicNameValuePair(
                    "zc_locale",
                    ZOHOCreator.getDeviceLocale().language + "_" + ZOHOCreator.getDeviceLocale().country
                )
            )
            // A per-application language choice is keyed by "<appLinkName>_<appOwner>".
            // zc_language is sent only when an entry exists for that key.
            if (ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(appLinkName + "_" + appOwner) != null) {
                params.add(
                    BasicNameValuePair(
                        "zc_language",
                        ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(appLinkName + "_" + appOwner)
                    )
                )
            }
            // Both the offline flag and the extra parameters are added after formAccessType, so a
            // caller's extra pairs always come last.
            params.add(BasicNameValuePair("formAccessType", formAccessType.toString() + ""))
            if(isOffline) {
                params.add(BasicNameValuePair("isOffline", "true"))
            }
            if (additionalParams != null) {
                params.addAll(additionalParams)
            }
            return URLPair(
                ZCURL.getCreatorServerURL() + "/api/" + appOwner + "/json/" + appLinkName + "/form/" + formLinkName + "/fields/",
                params,
                zcApi
            )
        }

        /**
         * This method is labelled as a REPORT call on viewLinkName even though it loads form
         * metadata.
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
                    ZOHOCreator.getDeviceLocale().language + "_" + ZOHOCreator.getDeviceLocale().country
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

            // A null recordId is concatenated as the text "null" in the path.
            return URLPair(
                ZCURL.getCreatorServerURL() + "/api/" + appOwner + "/json/" + appLinkName + "/view/" + viewLinkName + "/record/" + recordId + "/edit/",
                params,
                zcApi
            )
        }

        /**
         * formAccessType is fixed to "4" here and cannot be set by the caller. No additional
         * parameters are accepted.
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
            params.add(BasicNameValuePair("formAccessType", "4"))
            params.add(
                BasicNameValuePair(
                    "zc_locale",
                    ZOHOCreator.getDeviceLocale().language + "_" + ZOHOCreator.getDeviceLocale().country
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

            return URLPair(
                ZCURL.getCreatorServerURL() + "/api/" + appOwner + "/json/" + appLinkName + "/view/" + viewLinkName + "/bulkeditfields/",
                params,
                zcApi
            )
        }

        /**
         * Form load actions post to generateJSAPI.do, with parameters identifying the form by link
         * name.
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
                    ZOHOCreator.getDeviceLocale().language + "_" + ZOHOCreator.getDeviceLocale().country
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
            // The caller's parameters are appended after the locale and language entries.
            params.addAll(additionalParams)

            return URLPair(
                ZCURL.getCreatorServerURL() + "/generateJSAPI.do",
                params,
                zcApi
            )
        }

        /**
         * The extra argument is not used in building the request.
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
                    ZOHOCreator.getDeviceLocale().language + "_" + ZOHOCreator.getDeviceLocale().country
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
            // The caller's parameters are appended last, as in formOnLoad.
            params.addAll(additionalparams)

            return URLPair(
                ZCURL.getCreatorServerURL() + "/generateJSAPI.do",
                params,
                zcApi

            )
        }


        /**
         * This method appends to the caller's list rather than to a copy. The caller's entries
         * stay first and the defaults follow them, and the caller sees every addition after the
         * call.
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
            params.addAll(ZCURL.getDefaultParams())
            params.add(BasicNameValuePair("sharedBy", appOwner))
            params.add(BasicNameValuePair("appLinkName", appLinkName))
            params.add(BasicNameValuePair("formLinkName", formLinkName))
            params.add(BasicNameValuePair("fieldName", fieldLinkName))
            params.add(BasicNameValuePair("linkNameBased", "true"))
            params.add(BasicNameValuePair("formAccessType", "" + formAccessType))
            params.add(BasicNameValuePair("zc_mversion", "v1"))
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
         * This method also mutates the caller's params. Unlike fieldOnUser, it sends no
         * formAccessType.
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

            // A rowId of "-1" produces a temporary sequence id, for example rowIndex 2 gives
            // "t::row_2". Any other rowId is joined with the index, for example "7_2".
            if (rowId.equals("-1")) {
                params.add(BasicNameValuePair("rowseqid", "t::row_$rowIndex"))
            } else {
                params.add(BasicNameValuePair("rowseqid", "${rowId}_$rowIndex"))
            }
            // Formula fields are sent to calculateFormulaAPI.do instead of generateJSAPI.do. The
            // parameter list is the same in both cases, apart from isFormula.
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
         * The new row is always addressed by a temporary "t::row_<index>" id and is marked with
         * the status "added".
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
            params.add(BasicNameValuePair("rowactiontype", "onaddrow"))
            params.add(BasicNameValuePair("rowseqid", "t::row_$rowIndex"))
            // This key embeds the same "t::row_<index>" id as rowseqid above, so the two values
            // must stay in step.
            params.add(BasicNameValuePair("SF($fieldLinkName).FD(t::row_$rowIndex).SV(record::status)", "added"))

            return URLPair(
                ZCURL.getCreatorServerURL() + "/generateJSAPI.do",
                params,
                zcApi
            )

        }

        /**
         * Row addressing follows the same rowId "-1" rule as subFormOnUser.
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

        fun xmlWriteURL(
            appOwner: String, appLinkName: String, xmlString: String, useCreatorDomain: Boolean
        ): URLPair {
            val params = ZCURL.getParamsWithOwner(appOwner)
            params.add(BasicNameValuePair("XMLString", xmlString))
            // With a nonzero portal id, the current application's link name is sent rather than
            // the appLinkName argument. A current application must exist in that case, or the !!
            // throws.
            if (ZOHOCreator.getPortalID() != 0L) {
                params.add(BasicNameValuePair("appLinkName", ZOHOCreator.getCurrentApplication()!!.appLinkName))
            }

            val zcApi = ZCAPI("Xml Write", appLinkName, appOwner, null, null, null)

            var urlStr = ZCURL.getCreatorServerURL()
            // The host is rewritten to the creator domain, or replaced outright when the current
            // server URL does not contain the expected host. The auth token is then removed from
            // the parameters for this call.
            if (useCreatorDomain) {
                urlStr = if (urlStr.contains("appcreator.zoho.com")) {
                    urlStr.replace("appcreator.zoho.com", "creator.zoho.com")
                } else {
                    "https://creator.zoho.com"
                }
                ZCURL.removeAuthToken(params)
            }
            // The path is appended after any host rewrite, so it applies to both hosts.
            urlStr += "/api/xml/write"

            return URLPair(urlStr, params, zcApi)
        }

        /**
         * This method starts from a fresh list, so the caller's additionalParams list is left
         * untouched.
         */
        fun buttonOnClick(
            appLinkName: String,
            formLinkName: String,
            buttonName: String,
            appOwner: String,
            additionalParams: List<BasicNameValuePair>
        ): URLPair {
            val zcApi = ZCAPI("Submit Form", appLinkName, appOwner, ZCComponentType.FORM, formLinkName, null)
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
         * application is accepted but not used in building this URL.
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
            // The page size is 200 when largeLimit is set and 50 otherwise. startIndex is passed
            // through unchanged.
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
                    ZOHOCreator.getDeviceLocale().language + "_" + ZOHOCreator.getDeviceLocale().country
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
            // combinedSearchVals wins over searchValue. An empty searchValue is treated the same
            // as a null one and is not sent.
            if (combinedSearchVals != null) {
                params.add(BasicNameValuePair("combinedSearchVals", combinedSearchVals))
            } else if (searchValue != null && searchValue.length != 0) {
                params.add(BasicNameValuePair("searchValue", searchValue))
            }
            if (subformComponent != null) {
                params.add(BasicNameValuePair("subformcomponent", subformComponent))
            }
            params.add(BasicNameValuePair("zc_ownername", appOwner))
            params.add(BasicNameValuePair("formAccessType", "$formAccessType"))
            // lastSyncTime is sent only in offline mode, and it goes as given even when it is
            // null.
            if (offline) {
                params.add(BasicNameValuePair("offline", offline.toString() + ""))
                params.add(BasicNameValuePair("lastsynctime", lastSyncTime))
            }
            // Additional parameters come last, after the defaults.
            params.addAll(additionalParams)
            // lookupFieldName becomes a path segment, not a parameter.
            val urlString = ZCURL.getCreatorServerURL() + "/api/" + appOwner + "/json/" + appLinkName + "/form/" + formLinkName + "/lookup/" + lookupFieldName + "/options/"


            return URLPair(urlString, params, zcApi)
        }

        fun newFileUploadURL(
            sharedBy: String, appLinkName: String, formLinkName: String, formAccessType: Int, params: MutableList<BasicNameValuePair>
        ): URLPair {
            val zcApi = ZCAPI("File Upload", appLinkName, sharedBy, ZCComponentType.FORM, formLinkName, null)
            val newParams = ArrayList<BasicNameValuePair>()
            // The auth token is gathered into a separate list and then appended to the caller's
            // params. The caller's list is therefore mutated.
            ZCURL.getAuthtokenAsParam(newParams)
            params.addAll(newParams)
            params.add(BasicNameValuePair("scope", "mcreatorapi,creatorapi,crmapi"))
            params.add(BasicNameValuePair("sharedBy", sharedBy))
            params.add(BasicNameValuePair("appLinkName", appLinkName))
            params.add(BasicNameValuePair("formAccessType", "" + formAccessType))
            var urlString = ZCURL.getCreatorServerURL()
            // Only this one owner, app and form combination is posted without an auth token, to
            // the fixed creator host. Every other upload uses the configured server.
            if (sharedBy == "zoho1" && appLinkName == "support" && formLinkName == "Feedback") {
                ZCURL.removeAuthToken(params)
                urlString = "https://creator.zoho.com"
            }
            urlString += "/mfileupload.do"


            return URLPair(urlString, params, zcApi)
        }

        /**
         * The fieldLinkName parameter is sent only for subform fields, as "<subform>.<field>".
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
            if (subFormFieldName != null) {
                params.add(BasicNameValuePair("subFormFieldName", subFormFieldName))
                fieldFileUrl = subFormFieldName + "." + fieldLinkName
                params.add(BasicNameValuePair("fieldLinkName", fieldFileUrl))
            }
            // The path is built from the file id and the field name, for example fileId 12 and
            // field Photo give "/12_Photo_annotate".
            params.add(BasicNameValuePair("filepath", "/" + fileId + "_" + fieldLinkName + "_annotate"))

            // Default headers are attached only when an application is given. Otherwise the
            // URLPair has no header.
            val header = if (application == null) null else ZCURLNew.getDefaultHeaders(application)
            return URLPair(ZCURL.getCreatorServerURL() + "/DownloadFileFromMig.do", params, zcApi, header)
        }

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
            // A leading slash is added, so filepath should be given without one.
            params.add(BasicNameValuePair("filepath", "/$filepath"))
            params.add(BasicNameValuePair("reclinkid", "$recLinkId"))
            params.add(BasicNameValuePair("sharedBy", appOwner))
            params.add(BasicNameValuePair("appLinkName", appLinkName))
            params.add(BasicNameValuePair("viewLinkName", viewLinkName))
            params.add(BasicNameValuePair("isannotation", "true"))
            val subFormFieldLenth: Int = subFormFieldLinkName.length
            // Empty subform and field names are left out entirely rather than being sent blank.
            if (subFormFieldLenth > 0) {
                params.add(BasicNameValuePair("subFormFieldName", subFormFieldLinkName))
            }
            if (fieldLinkName.length > 0) {
                params.add(BasicNameValuePair("fieldLinkName", fieldLinkName))
            }

            return URLPair(ZCURL.getCreatorServerURL() + "/DownloadFileFromMig.do", params, zcApi)
        }

        /**
         * The lower-case parameter names here differ from the camel-case ones used elsewhere.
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

        fun crmLookupChoiceByID(crmModuleType: String, recordId: String): URLPair {
            val zcApi = ZCAPI("CRM Lookup By Record ID", null, null, ZCComponentType.FORM, null, "CRM Module Type: $crmModuleType")
            // The CRM calls start from the auth token and a crmapi scope instead of the default
            // Creator parameters.
            val params = ArrayList<BasicNameValuePair>()
            ZCURL.getAuthtokenAsParam(params)
            params.add(BasicNameValuePair("scope", "crmapi"))
            params.add(BasicNameValuePair("id", recordId))
            params.add(
                BasicNameValuePair(
                    "zc_locale",
                    ZOHOCreator.getDeviceLocale().language + "_" + ZOHOCreator.getDeviceLocale().country
                )
            )
            // The language override comes from the current application. If there is no current
            // application, only zc_locale is sent.
            val currentApplication = ZOHOCreator.getCurrentApplication()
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

        fun crmLookupChoices(startIndex: Int, crmModuleType: String, searchWord: String?): URLPair {
            val zcApi = ZCAPI("CRM Lookup", null, null, ZCComponentType.FORM, null, "CRM Module Type: $crmModuleType")
            val params = ArrayList<BasicNameValuePair>()
            ZCURL.getAuthtokenAsParam(params)
            params.add(BasicNameValuePair("scope", "crmapi"))
            params.add(
                BasicNameValuePair(
                    "zc_locale",
                    ZOHOCreator.getDeviceLocale().language + "_" + ZOHOCreator.getDeviceLocale().country
                )
            )
            val currentApplication = ZOHOCreator.getCurrentApplication()
            if (currentApplication != null && ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(currentApplication.appLinkName + "_" + currentApplication.appOwner) != null) {
                params.add(
                    BasicNameValuePair(
                        "zc_language",
                        ZOHOCreator.userSelectedLanguageForApplicationHashMap.get(currentApplication.appLinkName + "_" + currentApplication.appOwner)
                    )
                )
            }

            // The Users module always goes to getUsers with ActiveUsers. startIndex and searchWord
            // are ignored on that branch.
            if (crmModuleType.equals("Users", ignoreCase = true)) {
                params.add(BasicNameValuePair("type", "ActiveUsers"))
                return URLPair(ZCURL.getCRMServerURL() + "/crm/private/json/Users/getUsers", params, zcApi)
            } else if (searchWord == null || searchWord == "") {
                params.add(BasicNameValuePair("limit", "50"))
                params.add(BasicNameValuePair("appendRows", "true"))
                params.add(BasicNameValuePair("fromIndex", startIndex.toString() + ""))
                // toIndex is startIndex + 50, so startIndex 0 requests records 0 to 50.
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

        fun crmLookupChoicesByRecordIdURLForNewAPI(crmModuleType: String, recordId: String): URLPair {
            val zcApi = ZCAPI("CRM V2 Lookup", null, null, ZCComponentType.FORM, null, "CRM Module Type: $crmModuleType")
            var modulePrefix = crmModuleType
            // These modules use different names in the v2 path. Any other module name is used
            // unchanged.
            when (crmModuleType) {
                "SalesOrders" -> modulePrefix = "Sales_Orders"
                "Users" -> modulePrefix = "users"
                "PurchaseOrders" -> modulePrefix = "Purchase_Orders"
                "PriceBooks" -> modulePrefix = "Price_Books"
            }

            val params = ArrayList<BasicNameValuePair>()
            // The check uses the original module type "Users", not the rewritten "users".
            if (crmModuleType == "Users") {
                params.add(BasicNameValuePair("type", "ActiveUsers"))
            }

            // No auth or default parameters are added here, only the optional type.
            return URLPair(ZCURL.getCRMServerURL() + "/crm/v2/" + modulePrefix + "/" + recordId, params, zcApi)
        }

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
            // The Creator server's default parameters are used, and the CRM record id is not part
            // of the path.
            val params = ZCURL.getDefaultParams()
            params.add(BasicNameValuePair("id", "" + id))

            if (crmModuleType == "Users") {
                params.add(BasicNameValuePair("type", "ActiveUsers"))
            }

            // A CRM record id takes precedence over everything else. When it is present, the
            // search word and the paging parameters are never sent.
            if (crmRecId != null) {
                params.add(BasicNameValuePair("crmRecId", crmRecId))
            } else {
                if (word != null && word != "") {
                    params.add(BasicNameValuePair("word", word))
                }
                // A rowIndex of -1 turns paging off, so no page, per_page or isParam is sent.
                // Otherwise the index picks a page, for example rowIndex 120 gives page 120 / 50 +
                // 1 = 3.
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

}
