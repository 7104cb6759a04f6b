/*
 * Helpers for the tests. startMain registers the key store provider and resets the FirebaseAuth,
 * BillingClient and FirebaseFirestore singletons before building MainActivity, so each test begins
 * with no accounts, products, purchases or documents. signUp adds an account and signs it in. The
 * MainActivity extensions read the private web field by reflection to reach its JavaScript bridges
 * and last evaluated script, and call invokes a bridge method by name.
 */
package com.alnerio.app

import android.os.Looper
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import devicekeystore.AndroidKeyStoreProvider
import java.security.MessageDigest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Shared by the tests: MainActivity started as the launcher would, on fresh stand-ins.

fun startMain(): ActivityController<MainActivity> {
    AndroidKeyStoreProvider.register()
    FirebaseAuth.reset()
    BillingClient.reset()
    FirebaseFirestore.reset()
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun signUp(email: String, password: String = "secreto123"): String {
    val auth = FirebaseAuth.getInstance()
    // Signing out first makes currentUser the new account; a used e-mail or a password under six
    // characters leaves it null, and the !! throws.
    auth.signOut()
    auth.createUserWithEmailAndPassword(email, password)
    idle()
    return auth.currentUser!!.uid
}

// SHA-256 in hex, worked out here apart from the app's code, as buyPremium sends it.
fun hash(uid: String) = MessageDigest.getInstance("SHA-256")
    .digest(uid.toByteArray()).joinToString("") { "%02x".format(it) }

fun MainActivity.webView(): WebView? =
    MainActivity::class.java.getDeclaredField("web").apply { isAccessible = true }.get(this) as WebView?

fun MainActivity.bridge(name: String): Any = shadowOf(webView()).getJavascriptInterface(name)

fun MainActivity.lastScript(): String? = shadowOf(webView()).lastEvaluatedJavascript

/**
 * Takes the first public method with that name and argument count, so overloads of equal arity are
 * not told apart; no match throws NoSuchElementException.
 */
fun Any.call(method: String, vararg args: Any?): Any? = javaClass.methods
    .first { it.name == method && it.parameterCount == args.size }
    .apply { isAccessible = true }
    .invoke(this, *args)
