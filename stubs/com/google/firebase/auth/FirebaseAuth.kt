// Stand-in for Firebase Auth (a sign-in service these machines lack): accounts kept in memory,
// process-wide. Test controls: FirebaseAuth.reset(), setCustomClaims, setEmailVerified, disableUser.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseAuth private constructor() {
    fun interface AuthStateListener { fun onAuthStateChanged(auth: FirebaseAuth) }

    // by e-mail, in lower case
    internal val accounts = mutableMapOf<String, FirebaseUser>()
    private val listeners = mutableListOf<AuthStateListener>()
    var currentUser: FirebaseUser? = null
        private set

    // Mails are not sent here, so their language has no use.
    fun setLanguageCode(code: String) = Unit

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) { listeners -= listener }

    private fun switchTo(user: FirebaseUser?) {
        currentUser = user
        listeners.toList().forEach { it.onAuthStateChanged(this) }
    }

    /**
     * Failures here are plain FirebaseException, unlike Firebase Auth, which reports a used
     * e-mail, a weak password or a wrong password with FirebaseAuthException subclasses such as
     * FirebaseAuthUserCollisionException.
     */
    private fun <T> fail(message: String): Task<T> = Tasks.forException(FirebaseException(message))

    /**
     * Returned tasks are already complete, and the user switch and listener calls happen before
     * the caller gets the task, unlike Firebase Auth, whose tasks finish later.
     */
    private fun open(user: FirebaseUser?, check: (FirebaseUser) -> Boolean): Task<AuthResult> = when {
        user == null || user.disabled -> Tasks.forException(FirebaseAuthInvalidUserException("No such user"))
        !check(user) -> fail("Wrong password")
        else -> { switchTo(user); Tasks.forResult(AuthResult(user)) }
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.lowercase()
        if (key in accounts) return fail("E-mail in use")
        if (password.length < 6) return fail("Weak password")
        return open(FirebaseUser(key, password).also { accounts[key] = it }) { true }
    }

    fun signInWithEmailAndPassword(email: String, password: String) =
        open(accounts[email.lowercase()]) { it.password == password }

    // Success whether or not the account exists, so the answer reveals no accounts.
    fun sendPasswordResetEmail(email: String): Task<Void?> = Tasks.forResult(null)

    // The Google ID token is "google:" + the account's e-mail (see CredentialManager).
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val key = credential.idToken.substringAfter("google:", "").lowercase()
        if (key.isEmpty()) return fail("Bad token")
        val user = accounts.getOrPut(key) { FirebaseUser(key, null) }
        // Google proves the e-mail: a password nobody verified is dropped.
        if (!user.isEmailVerified) user.password = null
        user.isEmailVerified = true
        return open(user) { true }
    }

    fun signOut() = switchTo(null)

    internal fun remove(user: FirebaseUser) {
        accounts.remove(user.email)
        if (currentUser === user) signOut()
    }

    private fun user(uid: String) = accounts.values.first { it.uid == uid }
    fun setCustomClaims(uid: String, claims: Map<String, Any>) { user(uid).claims = claims }
    fun setEmailVerified(uid: String, verified: Boolean) { user(uid).isEmailVerified = verified }
    fun disableUser(uid: String) { user(uid).disabled = true }

    companion object {
        private var instance = FirebaseAuth()
        fun getInstance() = instance
        fun reset() { instance = FirebaseAuth() }
    }
}

class AuthResult(val user: FirebaseUser)

class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken.orEmpty())
}

class GetTokenResult(val claims: Map<String, Any>)

class FirebaseAuthInvalidUserException(message: String) : FirebaseException(message)

class FirebaseUser internal constructor(val email: String, internal var password: String?) {
    val uid = UUID.randomUUID().toString()
    val isAnonymous = false
    var isEmailVerified = false
        internal set
    internal var claims = mapOf<String, Any>()
    internal var disabled = false

    // A deleted or disabled account answers every call with FirebaseAuthInvalidUserException.
    private fun <T> live(result: () -> T): Task<T> =
        if (disabled || FirebaseAuth.getInstance().accounts[email] !== this)
            Tasks.forException(FirebaseAuthInvalidUserException("User disabled or deleted"))
        else Tasks.forResult(result())

    // Custom claims cannot override the standard ones.
    fun getIdToken(forceRefresh: Boolean) = live { GetTokenResult(claims + ("email_verified" to isEmailVerified)) }

    fun sendEmailVerification() = live<Void?> { null }

    fun delete() = live<Void?> { FirebaseAuth.getInstance().remove(this); null }
}
