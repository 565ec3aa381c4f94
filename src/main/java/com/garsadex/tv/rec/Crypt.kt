/*
 * Generates per-download AES-256 keys with an 8-byte CTR nonce, and builds AES/CTR ciphers
 * positioned at any byte offset so a stored file can be decrypted starting mid-stream.
 */
package com.garsadex.tv.rec

import android.util.Base64

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypt {
    private val rnd = SecureRandom()

    // a random AES-256 key and a random 8-byte CTR nonce, both Base64 without line breaks
    fun newKey(): Pair<String, String> {
        val k = ByteArray(32).also { rnd.nextBytes(it) }
        val n = ByteArray(8).also { rnd.nextBytes(it) }
        return Base64.encodeToString(k, Base64.NO_WRAP) to Base64.encodeToString(n, Base64.NO_WRAP)
    }

    // a cipher that continues the CTR keystream from byte "pos", so reading can start anywhere
    fun at(key: String, nonce: String, pos: Long): Cipher {
        val k = Base64.decode(key, Base64.NO_WRAP)
        val n = Base64.decode(nonce, Base64.NO_WRAP)
        val block = pos / 16
        val iv = ByteArray(16)
        System.arraycopy(n, 0, iv, 0, 8)
        // The counter block is the nonce followed by the big-endian block index, so pos 40 puts
        // block 2 in the last byte.
        for (i in 0 until 8) iv[15 - i] = (block ushr (8 * i)).toByte()
        val c = Cipher.getInstance("AES/CTR/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(k, "AES"), IvParameterSpec(iv))
        // Encrypting pos % 16 zero bytes discards the keystream before pos. For pos 40 that is 8
        // bytes.
        if (pos % 16 > 0) c.update(ByteArray((pos % 16).toInt()))
        return c
    }
}
