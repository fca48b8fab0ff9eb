/*
 * Declares a source of the session SecretKey: key() returns it or fails with one of the listed
 * exceptions, and reset() takes and returns nothing.
 */
package com.torrezo.lama_core

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

/**
 * Provides the session secret key.
 */
interface SessionKeys {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    fun key(): SecretKey
    fun reset()
}
