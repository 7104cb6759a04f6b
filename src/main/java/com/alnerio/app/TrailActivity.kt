package com.alnerio.app

import android.Manifest
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Ruta con GPS: la posición precisa se usa solo mientras esta pantalla está visible; no se
 * guarda ni se envía. Salir de la pantalla o bloquear el móvil detiene el GPS (onStop).
 */
class TrailActivity : ComponentActivity(), LocationListener {
    private lateinit var text: TextView
    private val gps by lazy { getSystemService(LocationManager::class.java)!! }
    private var last: Location? = null
    private var meters = 0f
    private var start = 0L
    private var tracking = false
    private val ask = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (!ok) text.text = "Sin permiso de ubicación precisa no se puede seguir la ruta. " +
            "Puedes darlo en los ajustes de la app."
        else if (!tracking) {
            tracking = true
            if (start == 0L) start = SystemClock.elapsedRealtime()
            gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        text = TextView(this).apply {
            textSize = 22f
            setTextColor(Color.WHITE)
            setPadding(44, 40, 44, 40)
            setBackgroundColor(Color.rgb(8, 10, 9))
            text = "Buscando señal GPS…"
        }
        setContentView(text)
    }

    override fun onStart() {
        super.onStart()
        ask.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    override fun onStop() {
        if (tracking) gps.removeUpdates(this)
        tracking = false
        super.onStop()
    }

    override fun onLocationChanged(location: Location) {
        last?.let { meters += it.distanceTo(location) }
        last = location
        val s = (SystemClock.elapsedRealtime() - start) / 1000
        text.text = "Distancia: %.2f km\nTiempo: %d:%02d:%02d".format(meters / 1000, s / 3600, s / 60 % 60, s % 60)
    }
}
