/*
 * Keeps one random AES-256 key per SharedPreferences file, made on the first request and stored as
 * Base64 under "key", so every later call returns the same text.
 */
package app.storage

import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.KeyGenerator

class EncryptionKeyProvider(private val preferences: SharedPreferences) {

    private fun generateKey() : String {
        val random = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SecureRandom.getInstanceStrong()
        } else {
            SecureRandom()
        }
        val keyGen = KeyGenerator.getInstance("AES")
        keyGen.init(256, random)
        val secretKey = keyGen.generateKey()
        // The 32 key bytes encode to a 44-character string, and NO_WRAP keeps it on one line.
        return Base64.encodeToString(secretKey.encoded, Base64.NO_WRAP)
    }

    fun getOrCreateKey(): String {
        var existingKey = preferences.getString("key", null)
        if (existingKey != null) {
            return existingKey
        } else {
            existingKey = generateKey()
            val editor = preferences.edit()
            editor.putString("key", existingKey)
            // apply() writes to disk in the background, but the in-memory preferences already hold
            // the key, so a later call in this process finds it.
            editor.apply()
            return existingKey
        }
    }
}
