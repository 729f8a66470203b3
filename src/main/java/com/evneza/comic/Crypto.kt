package com.evneza.comic

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
    private val KEY = "REPLACE_WITH_KEY".toByteArray(Charsets.UTF_8)

    /** Strips the trailing padding; the last byte gives the padding length (1..16). */
    private fun unpad(pt: ByteArray): ByteArray {
        // The byte is signed, so values of 0x80 and above come out negative and fail the range
        // check.
        val n = pt[pt.size - 1].toInt()
        require(n in 1..16) { "bad padding" }
        return pt.copyOf(pt.size - n)
    }

    private fun decrypt(ivBytes: ByteArray, ct: ByteArray): String {
        // With NoPadding, doFinal throws unless the ciphertext length is a multiple of 16. Padding
        // is removed by unpad instead.
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY, "AES"), IvParameterSpec(ivBytes))
        return String(unpad(cipher.doFinal(ct)), Charsets.UTF_8)
    }

    /** Decrypt a payload: the first 16 characters are the IV string, the remainder is hex ciphertext. */
    fun decryptPayload(data: String): String {
        require(data.length > 16) { "payload too short" }
        // The IV must encode to exactly 16 bytes, so the first 16 characters must be single-byte
        // UTF-8; otherwise init throws.
        val iv = data.substring(0, 16).toByteArray(Charsets.UTF_8)
        val ct = hexDecode(data.substring(16))
        return decrypt(iv, ct)
    }

    /**
     * Decrypt a word: the first 16 characters are the IV string, the rest
     * is the ciphertext (hex normally; base64 fallback if it isn't valid hex).
     */
    fun decryptWord(word: String): String {
        val iv = word.substring(0, 16).toByteArray(Charsets.UTF_8)
        val rest = word.substring(16)
        // Any hex failure, including odd length or stray characters, falls through to Base64.
        val ct = try { hexDecode(rest) } catch (_: Exception) { Base64.decode(rest, Base64.DEFAULT) }
        return decrypt(iv, ct)
    }

    private fun hexDecode(s: String): ByteArray {
        val t = s.trim()
        require(t.length % 2 == 0 && t.matches(Regex("[0-9a-fA-F]+"))) { "not hex" }
        // Each pair of digits makes one byte, for example "abcd" becomes 0xAB, 0xCD. Empty input
        // fails the "+" in the regex.
        return ByteArray(t.length / 2) { i ->
            ((Character.digit(t[i * 2], 16) shl 4) + Character.digit(t[i * 2 + 1], 16)).toByte()
        }
    }
}
