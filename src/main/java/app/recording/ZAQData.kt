/*
 * Carries workspace, department and transform URL settings and converts them to and from JSON,
 * while the enabled flag stays in memory only.
 */
package app.recording

import org.json.JSONObject

data class ZAQData(val workspaceName: String, val deptName: String, val transformUrl: String){
    /**
     * This property is declared in the body, so equals, copy and toJson ignore it.
     */
    private var enabled = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun toJson(): String {
        val jsonObject = JSONObject()
        jsonObject.put("workspaceName", workspaceName)
        jsonObject.put("deptName", deptName)
        jsonObject.put("transformUrl", transformUrl)
        return jsonObject.toString()
    }

    companion object {
        /**
         * Malformed JSON or a missing key makes getString throw, and runCatching turns that into
         * null.
         */
        fun fromJson(jsonString: String): ZAQData? {
            return runCatching {
                val jsonObject = JSONObject(jsonString)
                ZAQData(
                    workspaceName = jsonObject.getString("workspaceName"),
                    deptName = jsonObject.getString("deptName"),
                    transformUrl = jsonObject.getString("transformUrl")
                )
            }.getOrNull()
        }

    }
}
