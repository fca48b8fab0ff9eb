package com.welvilia.torrezo.metrica

/**
 * Ключ AppMetrica для пакетов приложения; для остальных пакетов — null.
 */
internal object AppMetricaKeys {
    /**
     * Only an exact match counts. Other package names get null.
     */
    fun forPackage(packageName: String): String? =
        when (packageName) {
            "com.alpacavpn.alpaca",
            "com.alpacavpn.alpaca.t11",
            -> ALPACA
            else -> null
        }

    private const val ALPACA = "<APPMETRICA_API_KEY>"
}
