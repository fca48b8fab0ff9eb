package com.welvilia.torrezo.billing

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest
import java.util.Locale

/**
 * Checks whether this build is signed with the pinned Play signing
 * certificate by comparing the SHA-256 of its signing certificates with
 * the pin for its applicationId.
 *
 * Pins are the uppercase hex SHA-256 of the signing certificate.
 */
internal object PlaySigning {

    /** applicationId → pinned signing certificate hash. */
    private val PLAY_CERTS = mapOf(
        "com.alpacavpn.alpaca" to "4557FB7A35AC7D0FE7201A9AE30945C10BB4BA10BFE9C246A4F259D765DFB1BC",
    )

    /**
     * Whether [packageName] is pinned and any of [certSha256] (hex SHA-256,
     * compared case-insensitively) equals its pin. Pure for testability.
     */
    internal fun matches(packageName: String, certSha256: Collection<String>): Boolean {
        // A package with no pin is never Play-signed, whatever its certificates.
        val pinned = PLAY_CERTS[packageName] ?: return false
        // Pins are stored uppercase, so only the computed hashes need uppercasing.
        return certSha256.any { it.uppercase(Locale.ROOT) == pinned }
    }

    /** Hex SHA-256 of a certificate payload — the pin's own format. */
    internal fun sha256Hex(cert: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(cert)
            .joinToString("") { "%02X".format(it) }

    /**
     * Whether this very build is signed with the pinned certificate.
     */
    fun isPlaySigned(context: Context): Boolean = try {
        // With an empty signer list, any() is false, so the build counts as not Play-signed.
        matches(context.packageName, signers(context).map { sha256Hex(it.toByteArray()) })
    } catch (t: Throwable) {
        false // signing info unreadable ⇒ unproveable ⇒ Play-silent
    }

    /**
     * Certificates this package is signed with: on API 28+ the APK content
     * signers when there are several, otherwise the signing history; below
     * that the legacy signatures.
     */
    private fun signers(context: Context): List<Signature> {
        val pm = context.packageManager
        val name = context.packageName
        // With a single signer, the history includes rotated-out certificates, so a match on any
        // past certificate also counts.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(name, PackageManager.GET_SIGNING_CERTIFICATES)
            // Missing signing info yields no signers, which means not Play-signed.
            val signing = info.signingInfo ?: return emptyList()
            (if (signing.hasMultipleSigners()) signing.apkContentsSigners
            else signing.signingCertificateHistory)?.toList() ?: emptyList()
        } else {
            // Below API 28, only the deprecated GET_SIGNATURES flag exposes certificates.
            @Suppress("DEPRECATION")
            pm.getPackageInfo(name, PackageManager.GET_SIGNATURES).signatures?.toList()
                ?: emptyList()
        }
    }
}
