package com.alnerio.app

import java.security.MessageDigest

// Reglas por cuenta: qué pantalla puede actuar, el host propio de su página y sus compras.
object AccountPolicy {
    /** A screen acts only while its owner is the signed-in account; no account never matches. */
    fun mayAccess(owner: String, signedInUid: String?): Boolean =
        signedInUid != null && owner == signedInUid

    /** Label of the account page's host: the same on every run, one per account (32 hex). */
    fun accountHash(uid: String): String = sha256(uid).take(32)

    /** True only for a purchase made with the obfuscated id that buyPremium sets for this uid. */
    fun ownsPurchase(signedInUid: String?, obfuscatedAccountId: String?): Boolean =
        signedInUid != null && obfuscatedAccountId != null && sha256(signedInUid) == obfuscatedAccountId

    private fun sha256(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
