package com.example.mylinkspaste

import android.util.Log

// --- Globale Konstanten auf Modulebene definieren ---
private const val TAG = "XYZ123" // Logging-Tag
private const val MAX_HISTORY_ITEMS = 10 // Maximale Anzahl der gespeicherten Historieneinträge
private const val SCHEME = "mylinkspaste" // Direkt auf Modulebene
private const val DOMAIN_SUFFIX = "linkhost.example" // Direkt auf Modulebene

private object L {
    /**
     * While false, d and e log nothing.
     */
    private const val ENABLED = false

    // Einfache Verschleierung
    private fun obfuscate(text: String): String {
        // Short texts would show almost in full, so they become "***".
        if (text.length <= 3) return "***"
        // Example: "secret" is logged as "s***t".
        return "${text.take(1)}***${text.takeLast(1)}"
    }

    fun d(msg: String) {
        if (ENABLED) Log.d(TAG, obfuscate(msg))
    }

    fun e(msg: String, e: Exception? = null) {
        if (ENABLED) Log.e(TAG, obfuscate(msg), e)
    }
}
