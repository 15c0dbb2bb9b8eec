/*
 * Runs a foreground location service that registers GPS and network test providers and feeds them
 * one point every second on the main looper. Each start intent carries a latitude, a longitude and
 * an address. The first start adds the providers; later starts only replace the point and restart
 * the loop at once. Destroying the service stops the loop and removes the providers.
 */
package com.dravilia.geojitter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** Foreground service that keeps putting one point into the phone's test location providers until stopped. */
class MockLocationService : Service() {
    companion object {
        private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

        fun start(context: Context, lat: Double, lon: Double, address: String) {
            // Because the service is started as a foreground service, onStartCommand must call
            // startForeground promptly, and it does so before touching the location providers.
            context.startForegroundService(
                Intent(context, MockLocationService::class.java).putExtra("lat", lat).putExtra("lon", lon).putExtra("address", address)
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MockLocationService::class.java))
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val locations get() = getSystemService(LocationManager::class.java)!!
    private var point: Location? = null

    /** A mock location must be kept fresh, so it is put again every second. */
    private val push: Runnable = Runnable {
        point?.let { p ->
            PROVIDERS.forEach {
                // Each provider gets its own copy stamped with the current wall-clock and
                // elapsed-realtime time, since a test location without these is refused as
                // incomplete.
                locations.setTestProviderLocation(it, Location(p).apply {
                    provider = it
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            }
        }
        handler.postDelayed(push, 1000)
    }

    override fun onBind(intent: Intent?) = null

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val notifications = getSystemService(NotificationManager::class.java)!!
        notifications.createNotificationChannel(NotificationChannel("mock", "Mock location", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, "mock").setSmallIcon(R.drawable.ic_stat_pin)
            .setContentTitle(getString(R.string.app_name)).setContentText(intent.getStringExtra("address")).setOngoing(true).build()
        // From API 29 the location foreground type is passed along; older versions only take the
        // plain call.
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(1, notification)
        // Providers are added only while no point is held, that is on the first start of this
        // instance; later starts reuse them.
        if (point == null) PROVIDERS.forEach {
            locations.addTestProvider(it, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE)
            locations.setTestProviderEnabled(it, true)
        }
        point = Location("mock").apply {
            latitude = intent.getDoubleExtra("lat", 0.0)
            longitude = intent.getDoubleExtra("lon", 0.0)
            accuracy = 5f
        }
        // Removing the pending run first keeps a single loop alive, and run() then applies the new
        // point at once instead of up to a second later.
        handler.removeCallbacks(push)
        push.run()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(push)
        if (point != null) PROVIDERS.forEach { locations.removeTestProvider(it) }
        super.onDestroy()
    }
}
