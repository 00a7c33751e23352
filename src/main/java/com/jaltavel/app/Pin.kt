package com.jaltavel.app

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Panel-lock PIN: 4-8 digits, stored as PBKDF2-HMAC-SHA256 + per-PIN salt. */
object Pin {

    const val MIN_LENGTH = 4
    const val MAX_LENGTH = 8

    private const val ITERATIONS = 100_000
    private const val KEY_BITS = 256
    // Cap on the iteration count read from a stored value, so a malformed one
    // can't trigger an extremely long PBKDF2 derivation.
    private const val MAX_STORED_ITERATIONS = 1_000_000

    fun isValid(pin: String): Boolean =
        pin.length in MIN_LENGTH..MAX_LENGTH && pin.all { it in '0'..'9' }

    /** Hashes a PIN with [salt], by default a fresh 16-byte random one.  Format: `pbkdf2:iterations:saltHex:hashHex`. */
    fun create(pin: String, salt: ByteArray = newSalt()): String {
        require(isValid(pin)) { "PIN must be 4-8 digits" }
        val hash = derive(pin, salt, ITERATIONS)
        // Example: pbkdf2:100000: then 32 hex chars of salt, a colon, and 64 hex chars of hash.
        return "pbkdf2:$ITERATIONS:${salt.toHex()}:${hash.toHex()}"
    }

    /** Constant-time comparison.  Wrong-format stored value -> always false. */
    fun verify(pin: String, stored: String): Boolean {
        val parts = stored.split(':')
        if (parts.size != 4 || parts[0] != "pbkdf2") return false
        val iterations = parts[1].toIntOrNull() ?: return false
        // The iteration count comes from the stored value, so values made with another count still
        // verify.
        if (iterations !in 1..MAX_STORED_ITERATIONS) return false
        val salt = parts[2].fromHex() ?: return false
        val expected = parts[3].fromHex() ?: return false
        // Caps input at 64 chars before hashing; an empty PIN is rejected without deriving.
        if (pin.isEmpty() || pin.length > MAX_LENGTH * 8) return false
        val actual = derive(pin, salt, iterations)
        // Runs in time independent of where the bytes differ; a length mismatch returns false.
        return MessageDigest.isEqual(actual, expected)
    }

    private fun derive(pin: String, salt: ByteArray, iterations: Int): ByteArray {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, KEY_BITS)
        // KEY_BITS of 256 gives 32 bytes.
        return factory.generateSecret(spec).encoded
    }

    private fun newSalt(): ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    private fun String.fromHex(): ByteArray? {
        // Accepts lowercase hex only, matching toHex output; uppercase returns null.
        if (isEmpty() || length % 2 != 0 || !all { it in '0'..'9' || it in 'a'..'f' }) return null
        return ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
