/*
 * Runs TrailActivity under Robolectric. The first test grants fine location, feeds GPS fixes
 * thirty seconds apart and stops the activity before the last one; the second refuses the
 * permission. shown reads the content view's first child as a TextView, and answerPermission
 * replays the last permission request with one result for each permission asked.
 */
package com.alnerio.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

fun Activity.shown() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

fun Activity.answerPermission(result: Int) = shadowOf(this).lastRequestedPermission.let {
    onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { result })
}

@RunWith(RobolectricTestRunner::class)
class TrailTest {
    @Test
    fun fixesAlongARouteShowTheirDistanceAndStopWithTheScreen() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val trail = Robolectric.buildActivity(TrailActivity::class.java).setup()
        idle()
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        for (lat in listOf(40.40, 40.41, 40.42, 40.50)) {
            // The fix at 40.50 is sent after stop(), so the expected text holds only if that fix
            // is not counted.
            if (lat == 40.50) trail.stop()
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = -3.7; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            idle()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        }
        // Worked: 40.40 to 40.42 is two 0.01° latitude steps of about 1.11 km, 2.22 km in all, and
        // the three counted fixes at 0, 30 and 60 s give 0:01:00.
        assertEquals("Distancia: %.2f km\nTiempo: 0:01:00".format(2.22), trail.get().shown())
    }

    @Test
    fun refusedPermissionGivesItsMessage() {
        // Nothing is granted here, so answerPermission relies on setup having asked for the
        // permission.
        val trail = Robolectric.buildActivity(TrailActivity::class.java).setup().get()
        trail.answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(true, trail.shown().startsWith("Sin permiso de ubicación precisa"))
    }
}
