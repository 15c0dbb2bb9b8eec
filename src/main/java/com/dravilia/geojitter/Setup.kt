/*
 * Each check asks the system at the moment it is called, so the answers reflect whatever the user
 * changed since the last call; allDone requires all three.
 */
package com.dravilia.geojitter

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process

/** The steps on the phone that must be done before a spot can be applied. */
object Setup {
    fun location(c: Context) = granted(c, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Below API 33 notifications need no runtime permission, so this step counts as done.
     */
    fun notifications(c: Context) = Build.VERSION.SDK_INT < 33 || granted(c, Manifest.permission.POST_NOTIFICATIONS)

    /** This app is chosen as the mock location app in the developer options. */
    @Suppress("DEPRECATION")
    fun mockApp(c: Context) = c.getSystemService(AppOpsManager::class.java)!!
        .checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), c.packageName) == AppOpsManager.MODE_ALLOWED

    fun allDone(c: Context) = location(c) && notifications(c) && mockApp(c)

    private fun granted(c: Context, permission: String) = c.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
