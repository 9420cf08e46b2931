/*
 * Converts the feedback form state to a JSON string and rebuilds it from one. toJson writes the
 * message, both flags, both account lists, selectedIndex and the path of each AttachmentItem.
 * fromJson reads the same keys back with strict getters, so any missing or mistyped key makes it
 * throw. Attachments survive the round trip only as paths that the item file parser can turn back
 * into items.
 */
package app.feedback

import attachment.Attachment
import org.json.JSONArray
import org.json.JSONObject

internal class FeedbackPayload(val feedbackMessage: String, val accounts: List<String>, val guestAccounts: List<String>, val selectedIndex: Int, val isLogsEnabled: Boolean, val isDiagnosticsEnabled: Boolean, val attachments: List<Attachment>) {

    fun toJson(): String {
        val json = JSONObject()

        json.put("feedbackMessage", feedbackMessage)
        json.put("isLogsEnabled", isLogsEnabled)
        json.put("isDiagnosticsEnabled", isDiagnosticsEnabled)

        val accountsArray = JSONArray().apply {
            for (email in accounts) put(email)
        }
        val guestAccountsArray = JSONArray().apply {
            for (email in guestAccounts) put(email)
        }
        val attachmentsArray = JSONArray().apply {
            // Only AttachmentItem entries are stored, as their path. Any other Attachment subtype
            // is skipped, so it is absent after fromJson.
            for (attachment in attachments) when (attachment) {
                is Attachment.AttachmentItem -> put(attachment.path())
                else -> continue
            }
        }
        json.put("attachments", attachmentsArray)
        json.put("accounts", accountsArray)
        json.put("guestAccounts", guestAccountsArray)
        json.put("selectedIndex", selectedIndex)

        return json.toString()
    }

    companion object {
        fun fromJson(jsonString: String): FeedbackPayload {
            // The JSONObject constructor throws a JSONException for text that is not a JSON
            // object, and each get call below throws if its key is absent, so no defaults are
            // filled in.
            val json = JSONObject(jsonString)
            val feedbackMessage = json.getString("feedbackMessage")
            val isLogsEnabled = json.getBoolean("isLogsEnabled")
            val isDiagnosticsEnabled = json.getBoolean("isDiagnosticsEnabled")

            val accountsArray = json.getJSONArray("accounts")
            val guestAccountsArray = json.getJSONArray("guestAccounts")
            val attachmentsArray = json.getJSONArray("attachments")

            val selectedIndex = json.getInt("selectedIndex")

            val accounts = mutableListOf<String>().apply {
                for (i in 0 until accountsArray.length()) {
                    add(accountsArray.getString(i))
                }
            }

            val guestAccounts = mutableListOf<String>().apply {
                for (i in 0 until guestAccountsArray.length()) {
                    add(guestAccountsArray.getString(i))
                }
            }

            val attachments = mutableListOf<Attachment>().apply {
                for (i in 0 until attachmentsArray.length()) {
                    // A path the parser returns null for is dropped rather than failing the whole
                    // parse, so this list can be shorter than the stored array.
                    val fileItem = Attachment.AttachmentItem.fileParser.parse(attachmentsArray.getString(i)) ?: continue
                    add(fileItem)
                }
            }

            return FeedbackPayload(feedbackMessage, accounts, guestAccounts, selectedIndex, isLogsEnabled, isDiagnosticsEnabled, attachments)
        }
    }
}
