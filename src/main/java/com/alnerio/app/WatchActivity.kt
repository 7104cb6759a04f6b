package com.alnerio.app

import android.graphics.Color
import android.os.Bundle
import android.text.util.Linkify
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Reloj a través de Health Connect: la app del reloj escribe los pasos allí y esta pantalla,
 * con permiso, lee el total de hoy.
 */
class WatchActivity : ComponentActivity() {
    private lateinit var text: TextView
    private val scope = MainScope()
    private val steps = HealthPermission.getReadPermission(StepsRecord::class)
    private val ask = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        if (steps in granted) showToday()
        else text.text = "Sin permiso para leer los pasos no se puede mostrar la actividad del reloj. " +
            "Puedes darlo en Health Connect."
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        text = TextView(this).apply {
            textSize = 20f
            setTextColor(Color.WHITE)
            setLinkTextColor(Color.rgb(198, 255, 37))
            autoLinkMask = Linkify.WEB_URLS
            setPadding(44, 40, 44, 40)
            setBackgroundColor(Color.rgb(8, 10, 9))
        }
        setContentView(text)
        if (HealthConnectClient.getSdkStatus(this) == HealthConnectClient.SDK_AVAILABLE) {
            text.text = "Conectando con Health Connect…"
            ask.launch(setOf(steps))
        } else {
            text.text = "Para conectar tu reloj necesitas Health Connect. Instálalo o actualízalo " +
                "desde Google Play: https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"
        }
    }

    private fun showToday() = scope.launch {
        text.text = try {
            val from = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
            val total = HealthConnectClient.getOrCreate(this@WatchActivity).aggregate(
                AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), TimeRangeFilter.between(from, Instant.now()))
            )[StepsRecord.COUNT_TOTAL] ?: 0L
            "Pasos de hoy: $total"
        } catch (e: Exception) {
            "No se pudieron leer los pasos de Health Connect. Inténtalo de nuevo."
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
