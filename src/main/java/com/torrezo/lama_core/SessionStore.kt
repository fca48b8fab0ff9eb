package com.torrezo.lama_core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.ProviderException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * Durable holding for the connect intent, the profile config and the stop
 * deadline. The config is sealed with [keys].
 */
internal class SessionStore(
        private val dir: File,
        private val keys: SessionKeys,
) {
    private val wantedMark = File(dir, "wanted")
    private val sealedConfig = File(dir, "config.sealed")
    private val deadlineFile = File(dir, "deadline")
    private val unprovenMark = File(dir, "stop-unproven")

    /** A start was accepted → a session is (about to be) attempted. */
    @Synchronized
    fun markWanted() {
        dir.mkdirs()
        wantedMark.createNewFile()
        // A newly accepted start clears any unproven stop, so resumePlan can return RESUME again.
        unprovenMark.delete()
    }

    @Synchronized
    fun clearWanted() {
        wantedMark.delete()
    }

    /**
     * What a bare restart may do. Deliberately conservative: returns
     * [ResumePlan.RESUME] only when there is nothing for the user to
     * re-confirm.
     */
    @Synchronized
    fun resumePlan(trigger: StartRequest.Trigger): ResumePlan {
        // ALWAYS_ON counts as wanted even when the wanted mark is absent.
        val wanted = trigger == StartRequest.Trigger.ALWAYS_ON || wantedMark.exists()
        if (!wanted) return ResumePlan.NOTHING
        // Never auto-adopt a server whose fate we couldn't confirm.
        if (unprovenMark.exists()) return ResumePlan.ASK_FOR_APP
        // No config sealed under this credential → nothing to adopt.
        if (!sealedConfig.exists()) return ResumePlan.ASK_FOR_APP
        return ResumePlan.RESUME
    }

    /** Persists the config for a possible credential-protected start. */
    @Synchronized
    fun saveConfig(config: String): Boolean =
            try {
                writeAtomically(sealedConfig, sealRepairingKey(config.toByteArray(Charsets.UTF_8)))
                true
            } catch (e: Exception) {
                // If sealing or writing fails, no sealed file remains, so resumePlan answers
                // ASK_FOR_APP rather than resuming an older config.
                sealedConfig.delete()
                false
            }

    /**
     * Returns the stored config, or null when there is none, it can't be
     * read, **or it can no longer be opened**. An unopenable file is deleted
     * so it doesn't linger forever.
     */
    @Synchronized
    fun loadConfig(): String? {
        val bytes =
                try {
                    // A missing file gives null. A read error also gives null, but the file is
                    // kept because it was never judged unopenable.
                    sealedConfig.takeIf { it.exists() }?.readBytes()
                } catch (e: Exception) {
                    null
                } ?: return null
        return try {
            String(open(bytes), Charsets.UTF_8)
        } catch (e: Exception) {
            // Any open failure deletes the file, including a format error from require. Only a key
            // failure also resets the key.
            sealedConfig.delete()
            // A dead key would make every future seal fail too, so
            // replace it.
            if (isKeyFailure(e)) keys.reset()
            null
        }
    }

    /**
     * Records the wall-clock time a bounded connection should stop, or clears
     * it with null. Any deadline change also clears the unproven-stop marker.
     */
    fun saveDeadline(wallMs: Long?) {
        // This locks the same monitor as the @Synchronized methods.
        synchronized(this) {
            // Record the state transition BEFORE changing deadline
            // authority. A missing `unproven` marker is what permits a
            // later credential-protected restart.
            unprovenMark.delete()
            if (wallMs == null) {
                deadlineFile.delete()
                return
            }
            try {
                writeAtomically(deadlineFile, wallMs.toString().toByteArray(Charsets.US_ASCII))
            } catch (e: Exception) {
                // A failed write leaves no deadline file, so loadDeadline reads no deadline rather
                // than an older one.
                deadlineFile.delete()
            }
        }
    }

    @Synchronized
    fun loadDeadline(): Long? =
            try {
                if (!deadlineFile.exists()) {
                    null
                } else {
                    // Content that isn't a plain integer also reads as null.
                    deadlineFile.readText(Charsets.US_ASCII).trim().toLongOrNull()
                }
            } catch (e: Exception) {
                // A lost/damaged deadline reads as no deadline.
                null
            }

    @Synchronized
    fun markUnprovenStop() {
        try {
            dir.mkdirs()
            // createNewFile is a no-op when the marker already exists, so repeated calls are
            // harmless.
            unprovenMark.createNewFile()
        } catch (_: IOException) {
            // Failing to write the marker is not allowed to turn into a
            // broader filesystem failure.
        }
    }

    /** Erases all session knowledge. */
    @Synchronized
    fun forget() {
        wantedMark.delete()
        sealedConfig.delete()
        deadlineFile.delete()
        unprovenMark.delete()
    }

    /**
     * Seals [plain], recovering from a dead key ONCE by resetting it and
     * sealing again.
     */
    private fun sealRepairingKey(plain: ByteArray): ByteArray =
            try {
                seal(plain)
            } catch (e: Exception) {
                // Other failures propagate unchanged. A second key failure after the reset also
                // propagates to saveConfig.
                if (!isKeyFailure(e)) throw e
                keys.reset()
                seal(plain)
            }

    /**
     * Sealed layout: [version][iv length][iv][ciphertext + GCM tag].
     */
    private fun seal(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keys.key())
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plain)
        // With a 12-byte IV the output is 0x01, 0x0C, the 12 IV bytes, then ciphertext plus tag.
        // The IV length must stay within 1..127 to pass open's check.
        return byteArrayOf(FORMAT_VERSION, iv.size.toByte()) + iv + ciphertext
    }

    private fun open(sealed: ByteArray): ByteArray {
        // require throws IllegalArgumentException, which isKeyFailure does not match, so a bad
        // header never resets the key.
        require(sealed.size > HEADER_SIZE && sealed[0] == FORMAT_VERSION) { "unknown format" }
        // Byte is signed, so any length byte above 127 reads negative and fails the range check
        // below.
        val ivLength = sealed[1].toInt()
        require(ivLength in 1..(sealed.size - HEADER_SIZE)) { "bad iv" }
        val iv = sealed.copyOfRange(HEADER_SIZE, HEADER_SIZE + ivLength)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // A tag mismatch from doFinal is a GeneralSecurityException, so loadConfig handles it as a
        // key failure.
        cipher.init(Cipher.DECRYPT_MODE, keys.key(), GCMParameterSpec(TAG_BITS, iv))
        return cipher.doFinal(sealed, HEADER_SIZE + ivLength, sealed.size - HEADER_SIZE - ivLength)
    }

    /**
     * ProviderException is unchecked and not a GeneralSecurityException, so it must be listed
     * separately.
     */
    private fun isKeyFailure(e: Exception): Boolean =
            e is GeneralSecurityException || e is ProviderException

    /**
     * Crash-safe file write: temp file + `sync()` + `renameTo`, so the
     * target is never left half-written.
     */
    private fun writeAtomically(target: File, bytes: ByteArray) {
        dir.mkdirs()
        // The temp name is fixed per target. This is safe because every caller holds this object's
        // monitor.
        val temp = File(dir, target.name + ".tmp")
        FileOutputStream(temp).use { out ->
            out.write(bytes)
            // Data is synced before the rename, so after a crash the target holds either the old
            // bytes or the complete new ones.
            out.fd.sync()
        }
        // On failure the exception reaches the caller, which then deletes the target.
        if (!temp.renameTo(target)) {
            temp.delete()
            throw IOException("rename failed")
        }
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val FORMAT_VERSION: Byte = 0x01
        const val HEADER_SIZE = 2
        const val TAG_BITS = 128
    }
}
