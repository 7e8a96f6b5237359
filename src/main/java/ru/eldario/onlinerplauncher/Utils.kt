/*
 * Computes a file's MD5 as 32 lowercase hex characters, reading it in 8 KB blocks so a large file
 * is never held in memory whole.
 */
package ru.eldario.onlinerplauncher

import java.io.File
import java.security.MessageDigest

object Utils {
    // Hex MD5 of a file, or null when it cannot be read
    fun fileToMD5(path: String): String? {
        val file = File(path)
        if (!file.isFile) return null
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read: Int
            while (input.read(buffer).also { read = it } != -1) digest.update(buffer, 0, read)
        }
        // Each of the 16 digest bytes becomes two digits, for example byte 10 gives 0a.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
