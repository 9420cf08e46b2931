/*
 * Turns a notification payload, either a JSON string or an already flattened string map, into an
 * EventModel. parseJson copies each top-level JSON value as a string into a map and hands it to
 * buildModel, which reads each field under a fixed key, converts numbers and booleans, and formats
 * both times with TimeFormatter using the held Context. Missing fields get defaults.
 */
package app.notification

import android.content.Context
import org.json.JSONObject

class NotificationDataParser(private val context: Context) {

    fun parseJson(jsonString: String): EventModel {

        val data = mutableMapOf<String, String>()

        // If the text is not a valid JSON object, the constructor throws before any key is read,
        // so the map stays empty and buildModel returns a model made only of defaults.
        try {

            val json = JSONObject(jsonString)

            // optString turns nested objects, numbers and booleans into their text form, so
            // buildModel only ever sees strings.
            json.keys().forEach { key ->
                data[key] = json.optString(key, "")
            }

        } catch (_: Exception) {
        }

        return buildModel(data)
    }

    fun buildModel(data: Map<String, String>): EventModel {

        val fromTime = data["from_time"] ?: ""

        val toTime = data["TO_TIME"] ?: ""

        val durationStr = data["DURATION"]

        // A missing or non-numeric value becomes 0: "45" gives 45, while "abc" or an absent key
        // gives 0.
        val duration = durationStr?.toIntOrNull() ?: 0

        val formatter = TimeFormatter

        // Labels fall back to a fixed word when absent and when empty, so a staff_label of "" or
        // none yields "staff" while "Stylist" is kept. is_customer_page is true only for the text
        // "true" in any letter case.
        return EventModel(
            customerName = data["customer_name"] ?: "",
            duration = duration,
            fromTime = formatter.formatTime(context, fromTime),
            id = data["ID"] ?: "",
            isCustomerPage = (data["is_customer_page"])?.toBoolean() ?: false,
            serviceName = data["service_name"] ?: "",
            serviceType = data["SERVICE_TYPE"] ?: "",
            staffEmail = data["STAFF_EMAIL"] ?: "",
            staffName = data["staff_name"] ?: "",
            toTime = formatter.formatTime(context, toTime),
            notificationModelType = data["notification_model_type"] ?: "",
            code = data["status"]?.toIntOrNull() ?: 0,
            role = data["role"] ?: "",
            entityName = data["name"] ?: "",
            editedBy = data["invoked_by_name"] ?: "",
            staffLabel = data["staff_label"]?.ifEmpty { "staff" } ?: "staff",
            serviceLable = data["service_label"]?.ifEmpty { "service" } ?: "service",
            customerLable = data["customer_label"]?.ifEmpty { "customer" } ?: "customer"
        )
    }
}
