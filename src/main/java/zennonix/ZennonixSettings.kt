/*
 * Identifiers read from resources on each access, plus an id for this install that is stored in
 * the shared preference file.
 */
package zennonix

import android.content.Context
import com.zoho.bookings.a.R
import java.util.UUID

/**
 * The ids that identify this app to the analytics service (resource settings), and this
 * install's id, made once.
 */
class ZennonixSettings(private val context: Context) {
    /**
     * These are getters, not cached values, so every read calls getString on the context.
     */
    val mapId: String get() = context.getString(R.string.zennonix_map_id)
    val apiKey: String get() = context.getString(R.string.zennonix_api_key)
    val portalId: String get() = context.getString(R.string.zennonix_portal_id)
    val projectId: String get() = context.getString(R.string.zennonix_project_id)
    val frameworkId: String get() = context.getString(R.string.zennonix_framework_id)
    val appVersionId: String get() = context.getString(R.string.zennonix_app_version_id)

    val uuid: String
        get() {
            val prefs = context.getSharedPreferences("zennonix_prefs", Context.MODE_PRIVATE)
            // Generated on the first read and saved with apply(); later reads return the stored
            // value, and clearing the preference file produces a new id.
            return prefs.getString("uuid", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("uuid", it).apply()
            }
        }
}
