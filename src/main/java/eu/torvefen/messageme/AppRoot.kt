/*
 * Draws the app's only screen from MainViewModel's state and turns each tap into a view-model
 * call. AppRoot collects the state and stacks the progress bar, error, message and update offer at
 * the top. Below them it shows either the signed-in lists or the login form, depending on
 * isLoggedIn. Only the form's typed text is kept here; register mode, the pending update and
 * everything else come back from the view model as new state.
 */
package eu.torvefen.messageme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun AppRoot(viewModel: MainViewModel = viewModel()) {
    val state by viewModel.state.collectAsState()
    // The screen must be composed directly inside MainActivity, because this cast throws
    // ClassCastException under any other context, and UpdateInstaller needs that activity.
    val activity = LocalContext.current as MainActivity
    MaterialTheme {
        // The screen is one scrolling Column rather than a lazy list, so every topic and
        // subscription is composed at once, and items below the fold must be scrolled to before
        // they can be clicked.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(8.dp)) {
            // The bar sits above the content instead of replacing it, so the buttons below stay
            // usable while a request runs.
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.message?.let { Text(it) }
            // The offer stays visible while state.update is non-null; Installieren leaves it in
            // place, and only dismissUpdate is wired to remove it.
            state.update?.let { update ->
                Text("Neue Version ${update.versionName}", fontWeight = FontWeight.Bold)
                Text(update.releaseNotes)
                Row {
                    Button(onClick = { UpdateInstaller.downloadAndInstall(activity, update) }) { Text("Installieren") }
                    TextButton(onClick = viewModel::dismissUpdate) { Text("Später") }
                }
            }
            if (state.isLoggedIn) Lists(state, viewModel) else LoginForm(state.registerMode, viewModel)
        }
    }
}

/**
 * The typed text survives rotation through rememberSaveable, but it is dropped when the form
 * leaves composition on login, so the fields are empty again after a logout.
 */
@Composable
private fun LoginForm(registerMode: Boolean, viewModel: MainViewModel) {
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    // Name and confirmation keep their values while hidden in login mode and are always passed to
    // authenticate; the view model decides which of them to use.
    if (registerMode) Field("Name", name) { name = it }
    Field("E-Mail", email) { email = it }
    Field("Passwort", password, secret = true) { password = it }
    if (registerMode) Field("Passwort-Bestätigung", confirmation, secret = true) { confirmation = it }
    Button(onClick = { viewModel.authenticate(name, email, password, confirmation) }) {
        Text(if (registerMode) "Registrieren" else "Anmelden")
    }
    TextButton(onClick = { viewModel.setRegisterMode(!registerMode) }) {
        Text(if (registerMode) "Schon registriert? Anmelden" else "Neu hier? Registrieren")
    }
}

/**
 * The label is also the node text the tests use to find each field; secret only changes how the
 * text is drawn, not the value passed on.
 */
@Composable
private fun Field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None
    )
}

@Composable
private fun Lists(state: UiState, viewModel: MainViewModel) {
    Row {
        TextButton(onClick = { viewModel.refresh() }) { Text("Aktualisieren") }
        TextButton(onClick = { viewModel.logout() }) { Text("Abmelden") }
    }
    Text("Topics", style = MaterialTheme.typography.titleMedium)
    // The detail joins path and description with a newline and skips nulls, so a topic with only a
    // path shows just the path, and one with neither shows an empty line.
    state.topics.forEach { topic ->
        Entry(topic.name, listOfNotNull(topic.path, topic.description).joinToString("\n"), "Abonnieren") {
            viewModel.subscribe(topic)
        }
    }
    Text("Abos auf diesem Gerät", style = MaterialTheme.typography.titleMedium)
    state.subscriptions.forEach { subscription ->
        Entry(subscription.topic_filter, "Benachrichtigungen: ${subscription.notifications}", "Entfernen") {
            viewModel.unsubscribe(subscription)
        }
    }
}

/**
 * Its three children go straight into the caller's Column, so the gaps between them come from the
 * parent's spacedBy(8.dp).
 */
@Composable
private fun Entry(title: String, detail: String, action: String, onAction: () -> Unit) {
    Text(title, fontWeight = FontWeight.Bold)
    Text(detail)
    TextButton(onClick = onAction) { Text(action) }
}
