package com.alnerio.app

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private val id = MainActivity.PREMIUM_PRODUCT_ID

    private fun start() = startMain().get().also {
        BillingClient.catalogue += ProductDetails.subscription(id, "P1M" to "4,99 €", "P1Y" to "39,99 €")
    }

    // Calls the bridge, then runs the looper task by task: the scripts the page got.
    private fun MainActivity.billing(method: String, vararg args: Any?): List<String?> {
        bridge("ALNERIO_BILLING").call(method, *args)
        val looper = shadowOf(Looper.getMainLooper())
        val scripts = mutableListOf(lastScript())
        while (!looper.isIdle) { looper.runOneTask(); scripts += lastScript() }
        return scripts
    }

    private fun MainActivity.premium() = lastScript()!!.substringAfter("Status(").substringBefore(",")

    private fun MainActivity.trail() =
        shadowOf(this).nextStartedActivity?.component?.className == TrailActivity::class.java.name

    @Test
    fun plansBuyCancelManage() {
        val activity = start()
        val uid = signUp("ana@x.es")
        val status = activity.lastScript()!!
        assertTrue(status, activity.premium() == "false" && "4,99 €" in status && "39,99 €" in status)

        activity.billing("purchasePremium", "annual")
        val flow = BillingClient.lastFlow!!
        assertEquals(hash(uid), flow.obfuscatedAccountId)
        assertEquals("$id:P1Y", flow.productDetailsParamsList.single().offerToken)
        assertEquals("Compra cancelada", ShadowToast.getTextOfLatestToast())

        // Queried again, a catalogue without the annual offer.
        BillingClient.catalogue[0] = ProductDetails.subscription(id, "P1M" to "4,99 €")
        activity.billing("restorePremium")
        activity.billing("purchasePremium", "annual")
        assertEquals("Este plan aún no está activo en Google Play.", ShadowToast.getTextOfLatestToast())

        activity.billing("managePremium")
        assertEquals(
            "https://play.google.com/store/account/subscriptions?sku=$id&package=com.alnerio.app",
            shadowOf(activity).nextStartedActivity.dataString
        )
    }

    @Test
    fun onlyOwnPurchaseGivesPremiumUntilCleared() {
        val activity = start()
        val uid = signUp("ana@x.es")
        val other = Purchase(listOf(id), hash("otra"), "t1")
        BillingClient.purchases += other
        activity.billing("restorePremium")
        assertEquals("false", activity.premium())

        val own = Purchase(listOf(id), hash(uid), "t2")
        BillingClient.purchases += own
        activity.billing("restorePremium")
        assertEquals("true", activity.premium())
        assertTrue(own.isAcknowledged && !other.isAcknowledged)
        activity.billing("openTrail")
        assertTrue(activity.trail())

        activity.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), null)
        idle()
        assertEquals("false", activity.premium())
    }

    @Test
    fun verifiedClaimOrReviewerGetsPremium() {
        val activity = start()
        val auth = FirebaseAuth.getInstance()
        val uid = signUp("eva@x.es")
        auth.setCustomClaims(uid, mapOf("alnerio_owner_premium" to true))
        // Without a verified e-mail the claim grants nothing.
        assertTrue("show('premium')" in activity.billing("openTrail") && !activity.trail())

        auth.setEmailVerified(uid, true)
        activity.billing("openTrail")
        assertTrue(activity.trail())
        assertEquals("true", activity.premium())

        auth.setEmailVerified(signUp(MainActivity.PLAY_REVIEW_EMAIL), true)
        activity.billing("openTrail")
        assertTrue(activity.trail())
    }
}
