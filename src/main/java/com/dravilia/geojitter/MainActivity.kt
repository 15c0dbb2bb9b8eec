/*
 * Hosts the whole interface as Compose screens that read and write state held in AppModel, and
 * picks the screen again on every recomposition. It shows the sign-in form while nobody is signed
 * in, the setup checklist while the model asks for it, and otherwise the main screen with address,
 * radius, spot controls, messages and recent spots. Buttons call straight into the model; the only
 * local state is the sign-in form and the setup results. External pages and settings open through
 * intents.
 */
package com.dravilia.geojitter

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch

/** The start: sign-in, setup or the main screen, for the one AppModel. */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels, so the same AppModel outlives configuration changes such as
     * rotation.
     */
    private val model: AppModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(lightColorScheme(primary = colorResource(R.color.brand))) {
                Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The order matters: a signed-out user sees the sign-in form even while
                    // showSetup is set.
                    when {
                        !model.signedIn -> SignIn()
                        model.showSetup -> SetupSteps()
                        else -> Main()
                    }
                }
            }
        }
    }

    private fun open(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    @Composable
    private fun Message() {
        // Color.Unspecified falls back to the theme's text colour, so only error messages stand
        // out.
        Text(model.message, color = if (model.messageIsError) MaterialTheme.colorScheme.error else Color.Unspecified)
    }

    @Composable
    private fun SignIn() {
        var email by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()
        OutlinedTextField(email, { email = it }, label = { Text("Email") })
        OutlinedTextField(password, { password = it }, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation())
        // Runs in a scope tied to this composable, and whatever string model.signIn returns is
        // shown below. The email is trimmed, but the password is sent exactly as typed.
        Button({ scope.launch { error = model.signIn(email.trim(), password) } }) { Text("Sign in") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    @Composable
    private fun Main() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(model.email, Modifier.weight(1f))
            TextButton(model::signOut) { Text("Sign out") }
        }
        model.update?.let {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Version ${it.version} is available")
                    Text(it.notes)
                    TextButton({ open(it.url) }) { Text("Update") }
                }
            }
        }
        OutlinedTextField(model.address, model::onAddressChange, Modifier.fillMaxWidth(), label = { Text("Address") })
        model.suggestions.forEach { Text(it, Modifier.fillMaxWidth().clickable { model.pickSuggestion(it) }.padding(8.dp)) }
        // Non-digits are dropped as they are typed, so "3a0" becomes "30" and the field only ever
        // holds an empty or numeric string.
        OutlinedTextField(model.radius, { model.radius = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Radius in metres") })
        // Disabled while the model is busy, so a second tap cannot start another request while one
        // is running.
        Button(model::go, Modifier.fillMaxWidth(), enabled = !model.busy) { GoThereButtonContent(model)(this) }
        if (model.point != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(NewSpotReference(model)) { Text("New spot") }
            OutlinedButton(StopReference(model)) { Text("Stop") }
        }
        Message()
        if (model.needsSubscription) Button({ open(backendUrl) }) { Text("Subscribe") }
        if (model.recents.isNotEmpty()) Card(Modifier.fillMaxWidth()) { RecentsCardContent(model)(this) }
    }

    @Composable
    private fun SetupSteps() {
        var done by remember { mutableStateOf(listOf<Boolean>()) }
        // The result is ignored, because the permission dialog pauses this activity and the resume
        // effect below rechecks every step when it closes.
        val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
        LifecycleResumeEffect(Unit) {
            // This runs on every resume, so it also catches changes made in the system settings.
            // The list's order must match the step list below, since each row looks up its own
            // index.
            done = listOf(Setup.location(this@MainActivity), Setup.notifications(this@MainActivity), Setup.mockApp(this@MainActivity))
            OnPauseOrDisposeResult(this)
        }
        Message()
        listOf(
            "Allow location" to { ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) },
            "Allow notifications" to { ask.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) },
            "Choose this app as the mock location app in the developer options" to
                { startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)) },
        ).forEachIndexed { i, (step, action) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(step, Modifier.weight(1f))
                // Before the first resume the list is empty, so every step shows its button.
                if (done.getOrElse(i) { false }) Text("Done") else Button(action) { Text("Do it") }
            }
        }
        TextButton({ model.showSetup = false }) { Text("Back") }
    }
}
