/*
 * Holds the app's HTTP plumbing: the base address, a JSON POST helper that turns every answer into
 * a JsonResult, and the update check built on that helper. Only a broken connection throws, as
 * NetworkError, so callers read failures from the status and body.
 */
package com.dravilia.geojitter

import android.app.Application
import androidx.core.content.pm.PackageInfoCompat
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The backend's base address: the system property "geojitter.backend" points a run or a test elsewhere. */
val backendUrl: String get() = System.getProperty("geojitter.backend") ?: "https://backend.example"

class NetworkError(cause: Throwable) : Exception(ApiClient.MESSAGES["network"], cause)

class JsonResult(val code: Int, val body: JSONObject)

/** POSTs the JSON body off the main thread; answers the status and the JSON body, errors included. */
suspend fun postJson(url: String, headers: Map<String, String>, body: JSONObject) = withContext(Dispatchers.IO) {
    try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = c.responseCode
        // Statuses of 400 and up carry their body on the error stream. A missing stream or a body
        // that is not JSON leaves an empty JSONObject, so callers test for keys instead of
        // catching parse errors.
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
        JsonResult(code, runCatching { JSONObject(text!!) }.getOrDefault(JSONObject()))
    } catch (e: IOException) {
        throw NetworkError(e)
    }
}

/** The newest Android version, when its build is newer than this app's; null otherwise and on any failure. */
suspend fun AppModel.checkForUpdate(): AppUpdate? = try {
    val app = getApplication<Application>()
    val own = PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0))
    val j = postJson("$backendUrl/api/public/version", emptyMap(), JSONObject().put("platform", "android")).body
    // A missing field throws and, like a failed request, gives null. With an installed version
    // code of 1, a build of 2 yields the update and a build of 1 yields null.
    AppUpdate(j.getString("version"), j.getInt("build"), j.getString("url"), j.optString("notes")).takeIf { it.build > own }
} catch (_: Exception) {
    null
}
