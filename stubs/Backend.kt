// Stand-in for the app's backend (sign-in, location, app version), which can't be had here: it knows the
// accounts it is given and a few places, and answers every account unpaid unless test code marks it paid.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import org.json.JSONObject

class Backend(private val accounts: Map<String, String>, private val version: JSONObject, port: Int = 0) {
    val paid = mutableSetOf<String>()
    val access = mutableMapOf<String, String>()
    val refresh = mutableMapOf<String, String>()
    private val used = mutableMapOf<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val body = runCatching { JSONObject(ex.requestBody.reader().readText()) }.getOrDefault(JSONObject())
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val (code, json) = synchronized(this) { answer(ex.requestURI.path, body, token, ex.requestHeaders.getFirst("x-device-id")) }
            val bytes = json.toString().toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun error(code: Int, error: String) = code to JSONObject().put("error", error)

    private fun tokens(email: String, withRefresh: Boolean): Pair<Int, JSONObject> {
        val token = UUID.randomUUID().toString().also { access[it] = email }
        val json = JSONObject().put("access_token", token).put("expires_at", System.currentTimeMillis() / 1000 + 3600)
        if (withRefresh) json.put("refresh_token", UUID.randomUUID().toString().also { refresh[it] = email })
        return 200 to json
    }

    private fun answer(path: String, b: JSONObject, token: String?, device: String?): Pair<Int, JSONObject> = when (path) {
        "/auth/signin" -> if (accounts[b.optString("email")] == b.optString("password")) tokens(b.optString("email"), true)
            else error(401, "not_signed_in")
        "/auth/refresh" -> refresh[b.optString("refresh_token")]?.let { tokens(it, false) } ?: error(401, "not_signed_in")
        "/api/public/version" -> 200 to version
        "/api/public/location" -> {
            val email = access[token]
            val address = b.optString("address").trim()
            val radius = if (b.has("radius")) b.optInt("radius", -1) else 500
            val place = PLACES.keys.firstOrNull { it.contains(address, true) || address.contains(it.substringBefore(","), true) }
            when {
                email == null -> error(401, "not_signed_in")
                device.isNullOrBlank() -> error(400, "missing_device_id")
                email !in paid -> error(402, "subscription_required")
                address.length !in 3..300 -> error(400, "invalid_address")
                radius !in 5..5000 -> error(400, "invalid_radius")
                place == null -> error(404, "address_not_found")
                else -> {
                    used[email] = (used[email] ?: 0) + 1
                    val (lat, lon) = PLACES.getValue(place)
                    val metres = radius * sqrt(Random.nextDouble())
                    val angle = Random.nextDouble(2 * PI)
                    200 to JSONObject().put("lat", lat + metres * cos(angle) / 111_320)
                        .put("lon", lon + metres * sin(angle) / (111_320 * cos(lat * PI / 180)))
                        .put("address", place).put("usage", JSONObject().put("used", used[email]).put("limit", 1000))
                }
            }
        }
        else -> error(404, "internal_error")
    }
}

val PLACES = mapOf(
    "Paris, France" to (48.8566 to 2.3522),
    "London, United Kingdom" to (51.5074 to -0.1278),
    "Berlin, Germany" to (52.52 to 13.405),
    "Tokyo, Japan" to (35.6762 to 139.6503),
)

fun main(args: Array<String>) {
    val version = JSONObject().put("version", "build ${args[1]}").put("build", args[1].toInt()).put("url", "https://example.com").put("notes", "")
    println(Backend(args.drop(2).associate { it.substringBefore(":") to it.substringAfter(":") }, version, args[0].toInt()).url)
}
