/*
 * Gives remote config values to the app, caching the last fetched config JSON as a string in the
 * remote-config module's preferences. fetchValue answers from the cache when it may, or else
 * starts a coroutine that fetches through ZAnalyticsUpdates. A successful fetch replaces the
 * cache, and the answer then comes from the fresh config or, failing that, from the cached one.
 */
package com.zoho.zanalytics

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zoho.zennonix.core.ZennonixModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import zennonix.Zennonix

/**
 * Values the app reads from the analytics service's remote config. The last fetched config is
 * kept, so a value is still there when the service can't be reached.
 */
object ZRemoteConfig {

    private const val CONFIG = "remoteConfig"

    /**
     * Both methods are called on the main thread; onSuccess always gets a map, empty when the
     * config lacks the key.
     */
    interface ConfigFetchStatus {
        fun onSuccess(map: LinkedHashMap<String, String>?)

        fun onFailure()
    }

    private val preferences
        get() = Zennonix.context.getSharedPreferences(
            ZennonixModule.ModuleType.REMOTE_CONFIG.preferenceFileName, Context.MODE_PRIVATE
        )

    /**
     * Parsed anew on each call, and null when nothing has ever been fetched.
     */
    private fun cachedConfig(): JSONObject? = preferences.getString(CONFIG, null)?.let { JSONObject(it) }

    /**
     * Gives the key's value (the map holds the key alone, or nothing when the config lacks it).
     * Without fetchFromNetwork a kept value is given at once; otherwise, or when none is kept, the
     * config is fetched first. onFailure only when no config could be fetched or was kept. The
     * status is told on the main thread.
     */
    @JvmStatic
    fun fetchValue(key: String, fetchFromNetwork: Boolean, status: ConfigFetchStatus) {
        val mainThread = Handler(Looper.getMainLooper())
        if (!Zennonix.isInitialized()) {
            mainThread.post { status.onFailure() }
            return
        }
        val cached = cachedConfig()
        // The cache answers only when it holds this key; a cached config that lacks the key still
        // goes to the network.
        if (!fetchFromNetwork && cached != null && cached.has(key)) {
            mainThread.post { status.onSuccess(valueOf(cached, key)) }
            return
        }
        // A new scope on every call, tied to no lifecycle, so the status object is held until the
        // fetch ends.
        CoroutineScope(Dispatchers.IO).launch {
            val fetched = ZAnalyticsUpdates.fetch()?.optJSONObject(ZennonixModule.ModuleType.REMOTE_CONFIG.moduleName)
            // Only a successful fetch overwrites the cache, so a failed one leaves the last good
            // config in place.
            if (fetched != null) preferences.edit().putString(CONFIG, fetched.toString()).apply()
            // Example: with fetchFromNetwork true, no network and a cache holding the key, the
            // cached value still arrives through onSuccess.
            val config = fetched ?: cached
            mainThread.post {
                if (config == null) status.onFailure() else status.onSuccess(valueOf(config, key))
            }
        }
    }

    /**
     * Values become strings: a stored number 5 comes back as "5", and a nested object as its JSON
     * text.
     */
    private fun valueOf(config: JSONObject, key: String) = LinkedHashMap<String, String>().apply {
        if (config.has(key)) put(key, config.get(key).toString())
    }
}
