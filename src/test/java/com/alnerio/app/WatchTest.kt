/*
 * Tests WatchActivity opened the way MainActivity opens it: openWatch starts main, signs up an
 * account, calls connectWatch on the ALNERIO_BILLING bridge and builds WatchActivity from the
 * intent main started. One test turns the healthconnect service off and expects install
 * directions. The other registers a HealthConnectHost binder holding step records and expects the
 * refusal message, then today's total.
 */
package com.alnerio.app

import android.content.pm.PackageManager
import android.health.connect.aidl.IHealthConnectService
import healthconnecthost.HealthConnectHost
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class WatchTest {
    private fun openWatch(): WatchActivity {
        val main = startMain().get()
        signUp("reloj@ejemplo.es")
        main.bridge("ALNERIO_BILLING").call("connectWatch")
        idle()
        return Robolectric.buildActivity(WatchActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get().also { idle() }
    }

    @Test
    fun withoutHealthConnectItSaysHowToGetIt() {
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        val text = openWatch().shown()
        assertEquals(true, text.startsWith("Para conectar tu reloj necesitas Health Connect"))
        assertEquals(true, text.contains("play.google.com/store/apps/details?id=com.google.android.apps.healthdata"))
    }

    @Test
    fun grantedShowsTodaysStepsRefusedGivesItsMessage() {
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        val host = HealthConnectHost()
        // This record ends an hour before today's start, so only the two records from today are
        // expected: 1200 + 345 = 1545.
        host.put(9000, today.minusSeconds(7200), today.minusSeconds(3600))
        host.put(1200, today, today.plusSeconds(1))
        host.put(345, today, today.plusSeconds(1))
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, host)

        val refused = openWatch()
        refused.answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(true, refused.shown().startsWith("Sin permiso para leer los pasos"))

        // A second openWatch resets the singletons and builds a new activity, so the refusal above
        // does not carry over.
        val watch = openWatch()
        watch.answerPermission(PackageManager.PERMISSION_GRANTED)
        // The count is not ready at once, so this runs the looper again up to 100 times, 10 ms
        // apart, about one second at most.
        repeat(100) { if (watch.shown() != "Pasos de hoy: 1545") { Thread.sleep(10); idle() } }
        assertEquals("Pasos de hoy: 1545", watch.shown())
    }
}
