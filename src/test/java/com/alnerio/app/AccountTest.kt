package com.alnerio.app

import android.content.DialogInterface
import com.google.firebase.auth.FirebaseAuth
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val activity = startMain().get()

    @Test
    fun storageRoundTripIsPerAccountAndRefusedForStaleScreens() {
        signUp("ana@correo.es")
        val storage = activity.bridge("ALNERIO_STORAGE")
        storage.call("setItem", "peso", "80")
        assertEquals("80", storage.call("getItem", "peso"))
        storage.call("removeItem", "peso")
        assertNull(storage.call("getItem", "peso"))
        storage.call("setItem", "peso", "81")

        FirebaseAuth.getInstance().signOut(); idle()
        assertThrows(InvocationTargetException::class.java) { storage.call("getItem", "peso") }
        signUp("bea@correo.es")
        assertThrows(InvocationTargetException::class.java) { storage.call("getItem", "peso") }
        assertNull(activity.bridge("ALNERIO_STORAGE").call("getItem", "peso"))
    }

    @Test
    fun legacyImportCopiesOnlyMissingKeysOnce() {
        val uid = signUp("ana@correo.es")
        assertEquals("https://app.fitness-app.example/",
            shadowOf(activity.webView()).lastLoadDataWithBaseURL.baseUrl)
        val storage = activity.bridge("ALNERIO_STORAGE")
        storage.call("setItem", "peso", "80")
        assertEquals(true, storage.call("importLegacy", """{"peso":"70","altura":"170"}"""))
        assertEquals(true, storage.call("importLegacy", """{"edad":"30"}"""))
        assertEquals("80", storage.call("getItem", "peso"))
        assertEquals("170", storage.call("getItem", "altura"))
        assertNull(storage.call("getItem", "edad"))
        storage.call("ready"); idle()
        assertEquals("https://${AccountPolicy.accountHash(uid)}.fitness-app.example/",
            shadowOf(activity.webView()).lastLoadDataWithBaseURL.baseUrl)
    }

    @Test
    fun accountDeletionRemovesTheStore() {
        val uid = signUp("ana@correo.es")
        activity.bridge("ALNERIO_STORAGE").call("setItem", "peso", "80")
        activity.bridge("ALNERIO_BILLING").call("openAccountMenu"); idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(AccountStore(activity, uid).get("peso"))
    }

    @Test
    fun policiesRefuseEveryOtherCase() {
        assertFalse(AccountPolicy.mayAccess("a", null))
        assertFalse(AccountPolicy.mayAccess("a", "b"))
        assertEquals(AccountPolicy.accountHash("a"), AccountPolicy.accountHash("a"))
        assertNotEquals(AccountPolicy.accountHash("a"), AccountPolicy.accountHash("b"))
        val hashOfB = hash("b")
        assertTrue(AccountPolicy.ownsPurchase("b", hashOfB))
        assertFalse(AccountPolicy.ownsPurchase("a", hashOfB))
        assertFalse(AccountPolicy.ownsPurchase(null, hashOfB))
        assertFalse(AccountPolicy.ownsPurchase("b", null))
        assertTrue(PremiumAccessPolicy.privileged("a", false, true, true, false))
        assertFalse(PremiumAccessPolicy.privileged("a", false, true, "true", false))
        assertFalse(PremiumAccessPolicy.privileged("a", false, false, null, true))
        assertFalse(PremiumAccessPolicy.privileged("a", true, true, true, true))
    }
}
