package com.alnerio.app

// Premium concedido sin compra: solo a cuentas reales con el correo verificado.
object PremiumAccessPolicy {
    /** The claim counts only when it is exactly true; the review account needs no claim. */
    fun privileged(
        uid: String,
        isAnonymous: Boolean,
        emailVerified: Boolean,
        ownerPremiumClaim: Any?,
        reviewer: Boolean
    ): Boolean = uid.isNotEmpty() && !isAnonymous && emailVerified &&
        (ownerPremiumClaim == true || reviewer)
}
