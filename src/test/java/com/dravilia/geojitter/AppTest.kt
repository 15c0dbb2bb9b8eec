/*
 * Drives the real activity under Robolectric against a local HTTP backend. A shadow geocoder
 * answers the addresses a test supplies, and a shadow location manager turns pushed mock points
 * into the phone's last known location. Each test points backendUrl at its own server in setUp,
 * builds the phone state it needs, launches MainActivity, and advances it with idle and waitFor.
 * Service runs are checked by building MockLocationService from the intent the app asked to start.
 */
package com.dravilia.geojitter

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AppOpsManager
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowLocationManager
import stubs.Backend

const val EMAIL = "ann@example.com"

/** The phone's geocoder, holding the addresses that a test gives it. */
@Implements(Geocoder::class)
class PhoneGeocoder {
    companion object {
        val addresses = mutableListOf<String>()

        @JvmStatic @Implementation
        fun isPresent() = true
    }

    @Implementation
    fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) = listener.onGeocode(
        addresses.take(max).map { Address(Locale.US).apply { setAddressLine(0, it) } }.toMutableList()
    )
}

/** Robolectric's location manager keeps no test location: this one hands it on as the phone's location. */
@Implements(LocationManager::class)
class PhoneLocations : ShadowLocationManager() {
    @Implementation
    fun setTestProviderLocation(provider: String, location: Location) = simulateLocation(location)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneGeocoder::class, PhoneLocations::class], qualifiers = "h1000dp")
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val version = JSONObject().put("version", "1.1").put("build", 2).put("url", "https://example.com").put("notes", "Faster spots.")
    private val backend = Backend(mapOf(EMAIL to "secret"), version)
    /**
     * Reads the location PhoneLocations last simulated, so it stays null until the service has
     * pushed a point.
     */
    private val phone get() = app.getSystemService(LocationManager::class.java)!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)

    private val activities = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun setUp() {
        // This must be set before any activity starts; backendUrl reads the property on every
        // access.
        System.setProperty("geojitter.backend", backend.url)
        // The lifecycle library keeps the first test's Application in a static factory: each test is a new phone.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun stop() {
        activities.forEach { it.close() }
        backend.stop()
    }

    /**
     * Advancing the main looper by 500 ms lets posted work run, including the service's one-second
     * push loop when it is due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 5 s and idles the looper between checks, because backend calls complete on
     * IO threads outside the looper.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) { idle(); shown(text) }

    private fun start() = ActivityScenario.launch(MainActivity::class.java).also { activities += it }

    private fun signIn(password: String = "secret") {
        rule.onNodeWithText("Email").performTextReplacement(EMAIL)
        rule.onNodeWithText("Password").performTextReplacement(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    private fun setUpPhone(done: Boolean = true) {
        if (done) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        // With done false no permission is granted and the mock location op is set to errored, so
        // all three setup steps stay open.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, if (done) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
        )
    }

    /**
     * Gives a fully set-up phone and a signed-in user, paid unless asked otherwise, and waits for
     * the main screen.
     */
    private fun ready(paid: Boolean = true) {
        setUpPhone()
        if (paid) backend.paid += EMAIL
        start()
        signIn()
        waitFor("Sign out")
    }

    /**
     * Closing and relaunching ends the activity but keeps the preferences, so a restart shows what
     * survives.
     */
    private fun restart() = activities.last().close().also { start() }

    private fun go(address: String, reply: String = "You're now at $address") {
        rule.onNodeWithText("Address").performTextReplacement(address)
        rule.onNodeWithText("Go there").performClick()
        waitFor(reply)
    }

    /** The service start that the app asked for; running it is the host's part. */
    private fun nextStart(): Intent {
        // The app starts the service through the context, and Robolectric records that as an
        // intent; the wait covers the backend reply that comes first.
        rule.waitUntil(5000) { idle(); shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService
    }

    @Test fun startsOnSignIn() {
        start()
        rule.onNodeWithText("Sign in").assertExists()
        println(rule.onRoot().printToString())
    }

    @Test fun eachIdOfRNamesItsResource() = mapOf(
        R.color.brand to "color/brand", R.drawable.ic_launcher_background to "drawable/ic_launcher_background",
        R.drawable.ic_launcher_foreground to "drawable/ic_launcher_foreground", R.drawable.ic_stat_pin to "drawable/ic_stat_pin",
        R.mipmap.ic_launcher to "mipmap/ic_launcher", R.string.app_name to "string/app_name", R.style.Theme_GeoJitter to "style/Theme.GeoJitter",
    ).forEach { (id, name) -> assertEquals("com.dravilia.geojitter:$name", app.resources.getResourceName(id)) }

    @Test fun signInKeepsTheSession() {
        start()
        // A wrong password gets a 401, whose message appears while the form stays.
        signIn("wrong")
        waitFor("Wrong email or password.")
        rule.onNodeWithText("Sign in").assertExists()
        signIn()
        waitFor("Sign out")
        // After the restart the session is read back from the preferences, so the main screen
        // returns without a new sign-in.
        restart()
        waitFor("Sign out")
    }

    @Test fun suggestionsComeFromTheGeocoder() {
        PhoneGeocoder.addresses += listOf("Paris, France", "Paris, Texas")
        ready()
        // "Pa" has two characters: the test expects no suggestions yet, then both addresses once a
        // third character is typed.
        rule.onNodeWithText("Address").performTextInput("Pa")
        idle()
        assertFalse(shown("Paris, Texas"))
        rule.onNodeWithText("Address").performTextInput("r")
        waitFor("Paris, Texas")
        rule.onNodeWithText("Paris, France").performClick()
        waitFor("You're now at Paris, France")
        rule.onNodeWithText("Address").assertTextContains("Paris, France")
    }

    @Test fun goThereErrors() {
        ready(paid = false)
        // An address of two letters, an unpaid account and a stopped server each produce their own
        // message.
        go("ab", "Type an address first.")
        go("Paris", ApiClient.MESSAGES["subscription_required"]!!)
        rule.onNodeWithText("Subscribe").assertExists()
        backend.stop()
        go("Paris", ApiClient.MESSAGES["network"]!!)
    }

    @Test fun unknownTokenIsRefreshedOnceAndARefusedRefreshSignsOut() {
        ready()
        // Clearing the server's access map makes the stored token unknown, so the request only
        // succeeds after the app refreshes. The second time the refresh token is gone too, the
        // refresh is refused, and the app returns to the sign-in form.
        backend.access.clear()
        go("Paris")
        backend.access.clear()
        backend.refresh.clear()
        go("Paris", "Sign in")
    }

    @Test fun updateBannerOnlyForANewerBuild() {
        ready()
        waitFor("Version 1.1 is available")
        // The backend holds this same JSONObject, so changing it here changes what the version
        // endpoint answers.
        version.put("build", 1)
        restart()
        waitFor("Sign out")
        // Waiting and idling gives the update check time to answer before the test asserts that no
        // banner appeared.
        Thread.sleep(300)
        idle()
        assertFalse(shown("is available"))
    }

    @Test fun setupStepsAreRecheckedOnResume() {
        setUpPhone(false)
        val activity = start()
        signIn()
        waitFor("Sign out")
        rule.onNodeWithText("Address").performTextInput("Paris")
        rule.onNodeWithText("Go there").performClick()
        waitFor("Finish the setup first.")
        assertEquals(3, rule.onAllNodesWithText("Do it").fetchSemanticsNodes().size)
        setUpPhone()
        // Moving back to RESUMED fires the resume effect that rechecks all three steps.
        activity.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        idle()
        assertEquals(3, rule.onAllNodesWithText("Done").fetchSemanticsNodes().size)
    }

    @Test fun goThereAppliesTheSpotAndNewSpotMovesIt() {
        ready()
        rule.onNodeWithText("Radius", substring = true).performTextInput("300")
        go("Berlin")
        // The service is built from the recorded intent, and its first command adds the providers
        // and pushes the point at once.
        val service = Robolectric.buildService(MockLocationService::class.java, nextStart()).create().startCommand(0, 1).get()
        val first = phone!!
        val berlin = Location("").apply { latitude = 52.52; longitude = 13.405 }
        // The server scatters the point within the radius, so it lies at most 300 m from the
        // centre.
        assertTrue(first.distanceTo(berlin) <= 300)
        assertEquals("Berlin, Germany", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        rule.onNodeWithText("New spot").performClick()
        // Delivering the second intent to the same instance replaces the point and pushes it at
        // once.
        service.onStartCommand(nextStart(), 0, 2)
        assertNotEquals(first.latitude, phone!!.latitude)
    }

    @Test fun recentsKeepTheLastThree() {
        ready()
        listOf("Paris", "London", "Berlin", "Tokyo").forEach { go(it) }
        restart()
        waitFor("Tokyo")
        // A smaller top means higher on screen, so sorted tops show the newest spot first.
        val tops = listOf("Tokyo", "Berlin", "London").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        assertFalse(shown("Paris"))
        rule.onNodeWithText("London").performClick()
        waitFor("You're now at London")
    }

    @Test fun stopAndSignOutEndTheMockLocation() {
        ready()
        go("Paris")
        rule.onNodeWithText("Stop").performClick()
        waitFor("Back to your real location.")
        // Stop asks the system to stop the service.
        assertEquals(MockLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        rule.onNodeWithText("Sign out").performClick()
        waitFor("Sign in")
        // Signing out also asks the system to stop the service.
        assertEquals(MockLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
