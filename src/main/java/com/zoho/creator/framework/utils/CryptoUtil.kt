/*
 * RSA-encrypts a string under a public key given as hex modulus and exponent, and returns the
 * ciphertext as lowercase hex. getRSAEncryptedString parses the hex, builds the key with
 * generateRSAPublicKey, encrypts through getRSAEncryptedBytes and formats with encodeBytesToHex;
 * key and cipher failures become null.
 */
package com.zoho.creator.framework.utils

import android.annotation.SuppressLint
import java.math.BigInteger
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.RSAPublicKeySpec

import javax.crypto.Cipher

@SuppressLint("GetInstance")
object CryptoUtil {

    private val upperCaseHexArray: CharArray by lazy {
        "0123456789ABCDEF".toCharArray()
    }
    private val lowerCaseHexArray: CharArray by lazy {
        "0123456789abcdef".toCharArray()
    }

    fun generateRSAPublicKey(modulus: BigInteger, exponent: BigInteger): PublicKey? {
        var publicKey: PublicKey? = null
        try {
            val keySpec = RSAPublicKeySpec(modulus, exponent)
            val keyFactory = KeyFactory.getInstance("RSA")
            publicKey = keyFactory.generatePublic(keySpec)
        } catch (exception: Exception) {
        }
        return publicKey
    }

    fun getRSAEncryptedBytes(original:ByteArray, key: PublicKey) : ByteArray? {
        var output: ByteArray? = null
        try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            // With PKCS#1 padding, input longer than the key size in bytes minus 11 makes doFinal
            // throw, which yields null.
            output = cipher.doFinal(original)
        } catch (exception: Exception) {
        }
        return output
    }

    fun getRSAEncryptedString(value: String, modulus: String, publicExponent: String) : String? {
        var result: String? = null
        // Empty input comes back unchanged rather than encrypted.
        if(value.isEmpty()) {
            return value
        }
        // Parsing sits outside any try, so non-hex text throws NumberFormatException to the
        // caller.
        val publicKey = generateRSAPublicKey(BigInteger(modulus, 16), BigInteger(publicExponent, 16))
        publicKey?.let {
            getRSAEncryptedBytes(value.toByteArray(), it)?.let {
                result = encodeBytesToHex(it, false, ByteOrder.BIG_ENDIAN)
            }
        }
        return result
    }

    private fun encodeBytesToHex(bs: ByteArray, upperCase: Boolean, order: ByteOrder): String {
        val hexChars = CharArray(bs.size * 2)
        val hexArray = if (upperCase) upperCaseHexArray else lowerCaseHexArray
        for (i in bs.indices) {
            // Masking turns a signed byte into 0..255; for byte -1, v is 255 and both nibbles are
            // 15, giving ff. Little-endian order reads bytes from the end.
            val v = (bs[if (order === ByteOrder.BIG_ENDIAN) i else bs.size - i - 1]).toInt() and 0xFF
            hexChars[i * 2] = hexArray[v ushr 4]
            hexChars[i * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }
}
