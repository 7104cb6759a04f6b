package com.alnerio.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val activity = startMain().get()
    private val uid = signUp("ana@correo.es")
    private val billing get() = activity.bridge("ALNERIO_BILLING")
    private fun asset(name: String) = activity.assets.open(name).bufferedReader().use { it.readText() }

    init {
        activity.bridge("ALNERIO_STORAGE").call("importLegacy", "{}")
        activity.bridge("ALNERIO_STORAGE").call("ready"); idle()
    }

    @Test
    fun accountPageIsInlinedRedirectedAndLocked() {
        val load = shadowOf(activity.webView()).lastLoadDataWithBaseURL
        assertEquals("https://${AccountPolicy.accountHash(uid)}.fitness-app.example/", load.baseUrl)
        assertTrue(load.data.contains(asset("muscles.js").replace("localStorage", "accountStorage")))
        assertFalse(load.data.contains("localStorage") || load.data.contains("src=\"muscles.js\""))
        assertTrue(load.data.contains("<script>const accountStorage={getItem:k=>ALNERIO_STORAGE.getItem("))
        assertTrue(load.data.contains("<head><meta http-equiv=\"Content-Security-Policy\" "))
    }

    @Test
    fun achievementIsSharedAsPngAndFeedbackAsMail() {
        billing.call("shareAchievement", "  "); billing.call("sendFeedback", "Error", "4", " hola "); idle()
        assertNull(shadowOf(activity).nextStartedActivity)

        billing.call("shareAchievement", "He registrado 3 entrenamientos"); idle()
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        assertEquals("com.alnerio.app.logros", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)

        billing.call("sendFeedback", "Sugerencia", "45", "Me gusta la app"); idle()
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertTrue(Uri.decode(mail.dataString).contains("Valoración: 4/5\nTema: Sugerencia\n\nComentario:\nMe gusta la app"))
    }

    @Test
    fun linksOpenOutsideOnlyIfHttpsAndBackGoesToPage() {
        val page = activity.webView()!!
        val client = shadowOf(page).webViewClient
        fun open(url: String) = client.shouldOverrideUrlLoading(page, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertTrue(open("intent://pago#Intent;end"))
        assertNull(shadowOf(activity).nextStartedActivity)
        val demo = Regex("https://[^']+").find(asset("muscles.js"))!!.value
        assertTrue(open(demo))
        assertEquals(demo, shadowOf(activity).nextStartedActivity.dataString)

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.lastScript()!!.contains("goBack()"))
    }
}
