package com.alnerio.app

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.credentials.CredentialManager
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccessTest {
    private val controller = startMain()
    private val activity = controller.get()

    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun fields() = views().filterIsInstance<EditText>()
    private fun fill(vararg text: String) = fields().zip(text).forEach { (f, t) -> f.setText(t) }
    private fun tap(text: String) { views().first { it is Button && it.text == text }.performClick(); idle() }
    private fun status() = views().filterIsInstance<TextView>()
        .first { it.accessibilityLiveRegion == View.ACCESSIBILITY_LIVE_REGION_POLITE }.text.toString()
    private fun dialogTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    @Test
    fun startsOnTheAccountPageWhenSignedInAndBackLeavesTheAccessScreen() {
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        signUp("ana@correo.es")
        assertNotNull(Robolectric.buildActivity(MainActivity::class.java).setup().get().webView())
    }

    @Test
    fun registerChecksEachFieldThenOpensTheAccount() {
        tap("Soy nuevo · Crear cuenta")
        fill("ana@", "secreto123", "secreto123"); tap("Crear cuenta")
        assertEquals("Introduce un correo electrónico válido.", status())
        fill("ana@correo.es", "corta", "corta"); tap("Crear cuenta")
        assertEquals("Introduce una contraseña de al menos 8 caracteres.", status())
        fill("ana@correo.es", "secreto123", "secreto124"); tap("Crear cuenta")
        assertEquals("Las contraseñas no coinciden.", status())
        fill("ana@correo.es", "secreto123", "secreto123"); tap("Crear cuenta")
        assertNotNull(activity.webView())
    }

    @Test
    fun signInWithWrongPasswordClearsItAndRightOneOpens() {
        signUp("ana@correo.es")
        FirebaseAuth.getInstance().signOut(); idle()
        tap("Soy nuevo · Crear cuenta"); tap("Ya tengo cuenta · Entrar")
        assertEquals(2, fields().size)
        fill("ana@correo.es", "secreto999"); tap("Entrar")
        assertEquals("", fields()[1].text.toString())
        assertTrue(status().startsWith("No se pudo completar el acceso."))
        fill("ana@correo.es", "secreto123"); tap("Entrar")
        assertNotNull(activity.webView())
    }

    @Test
    fun continueWithGoogleNeedsAnAccountAndMayBeCancelled() {
        CredentialManager.deviceAccount = null; CredentialManager.userCancels = false
        tap("Continuar con Google")
        assertTrue(status().startsWith("No se pudo abrir Google."))
        CredentialManager.deviceAccount = "gema@gmail.com"; CredentialManager.userCancels = true
        tap("Continuar con Google")
        assertEquals("Acceso con Google cancelado.", status())
        CredentialManager.userCancels = false
        tap("Continuar con Google")
        assertNotNull(activity.webView())
        assertEquals("gema@gmail.com", FirebaseAuth.getInstance().currentUser!!.email)
    }

    @Test
    fun forgotPasswordNeedsAnEmailFirst() {
        tap("He olvidado mi contraseña")
        assertEquals("Escribe primero tu correo electrónico.", status())
        fill("nadie@correo.es"); tap("He olvidado mi contraseña")
        assertTrue(status().startsWith("Si existe una cuenta con ese correo"))
    }

    @Test
    fun accountMenuShowsPrivacySendsVerificationAndSignsOut() {
        tap("Privacidad y tratamiento de datos")
        assertEquals("Privacidad — ES-FUERZA-TE", dialogTitle())
        signUp("ana@correo.es")
        val billing = activity.bridge("ALNERIO_BILLING")
        billing.call("openAccountMenu"); idle()
        assertTrue(dialogTitle().startsWith("Mi cuenta"))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Revisa tu correo"))
        billing.call("openAccountMenu"); idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); idle()
        assertNull(activity.webView())
        assertNull(FirebaseAuth.getInstance().currentUser)
        tap("Entrar")
        assertEquals("Introduce un correo electrónico válido.", status())
    }

    @Test
    fun disabledAccountIsSignedOutOnResume() {
        FirebaseAuth.getInstance().disableUser(signUp("ana@correo.es"))
        controller.pause().resume(); idle()
        assertNull(activity.webView())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
