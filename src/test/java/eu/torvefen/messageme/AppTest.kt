/*
 * Robolectric UI tests that drive MainActivity end to end against a BackendStub serving HTTP on
 * 127.0.0.1. Before each test the stub is started, the saved token is cleared and the activity is
 * launched. Helpers find nodes by their exact German text and wait up to five seconds for
 * asynchronous results. Some tests reach the activity's MainViewModel through ViewModelProvider to
 * call it directly, and they stop or replace the stub to produce server errors.
 */
package eu.torvefen.messageme

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.torvefen.messageme.data.SessionStore
import eu.torvefen.messageme.data.Subscription
import eu.torvefen.messageme.push.Notifications
import eu.torvefen.messageme.stub.BackendStub
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The empty rule launches nothing itself; launch() starts the activity, and the rule then
     * works on the composition that activity sets.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MessageMeApp>()
    private lateinit var stub: BackendStub
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The stub has to be running before launch, because the update check made at start expects
        // an answer.
        stub = BackendStub().start()
        // The DataStore outlives a test: each one begins logged out.
        runBlocking { SessionStore(app).saveToken(null) }
        launch()
    }

    @After
    fun stop() = stub.stop()

    private fun launch() {
        // Closing the old scenario first makes a relaunch create a new activity and view model,
        // which is what tokenSurvivesNewStartUntilLogout relies on.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    private fun viewModel() = ViewModelProvider(activity)[MainViewModel::class.java]

    /**
     * onAllNodesWithText is used so that zero or several matches do not throw while polling; after
     * 5000 ms, waitUntil fails the test.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The loop keeps Compose idle between polls, so state emitted by the job is applied before the
     * assertions read it.
     */
    private fun await(job: Job) = rule.waitUntil(5000) {
        rule.waitForIdle()
        job.isCompleted
    }

    /**
     * onNodeWithText needs exactly one node with this exact text, and performScrollTo brings it
     * inside the scrolling Column before the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * performTextInput appends to whatever the field already holds.
     */
    private fun enter(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    private fun register(confirmation: String = "geheim123") {
        click("Neu hier? Registrieren")
        enter("Name", "Anna")
        enter("E-Mail", "anna@example.org")
        enter("Passwort", "geheim123")
        enter("Passwort-Bestätigung", confirmation)
        click("Registrieren")
    }

    @Test
    fun startCreatesChannelAndShowsLoginForm() {
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(Notifications.CHANNEL_ID))
        // Only the login button matches exactly, because the toggle's label is longer text.
        rule.onNodeWithText("Anmelden").assertExists()
    }

    @Test
    fun registerListsTopicsAndEmptySubscriptions() {
        register()
        waitFor("Erfolgreich angemeldet.")
        rule.onNodeWithText("Wetter Berlin").assertExists()
        rule.onNodeWithText("Entfernen").assertDoesNotExist()
    }

    @Test
    fun loginTrimsAndLowercasesEmail() {
        register()
        waitFor("Erfolgreich angemeldet.")
        click("Abmelden")
        waitFor("E-Mail")
        // The stub looks up accounts by the exact email string, so a successful login shows that
        // the address was trimmed and lowercased before it was sent.
        enter("E-Mail", " Anna@Example.ORG ")
        enter("Passwort", "geheim123")
        click("Anmelden")
        waitFor("Erfolgreich angemeldet.")
    }

    @Test
    fun errorsShowFieldMessageOrMessageOrFixedText() {
        register(confirmation = "anders")
        // A mismatched confirmation yields a 422 whose field message is expected here, not the
        // generic "Die Angaben sind ungültig.".
        waitFor("Die Passwort-Bestätigung stimmt nicht überein.")
        // Replacement is used because input would append, giving "andersgeheim123".
        rule.onNodeWithText("Passwort-Bestätigung").performTextReplacement("geheim123")
        click("Registrieren")
        waitFor("Erfolgreich angemeldet.")
        // A 404 without a body, a 401 with only a message, then no server at all.
        viewModel().unsubscribe(Subscription("9", "news/#", "all"))
        waitFor("Der Server hat die Anfrage abgelehnt.")
        stub.stop()
        // A fresh stub holds no tokens, so the still-stored token now gets a 401.
        stub = BackendStub().start()
        viewModel().refresh()
        waitFor("Nicht angemeldet.")
        stub.stop()
        viewModel().refresh()
        waitFor("Der Server ist momentan nicht erreichbar. Bitte prüfe deine Internetverbindung.")
    }

    @Test
    fun subscribeAndUnsubscribe() {
        register()
        waitFor("Erfolgreich angemeldet.")
        // Every topic row has an Abonnieren button, so the first one is picked by index.
        rule.onAllNodesWithText("Abonnieren")[0].performScrollTo().performClick()
        waitFor("Topic auf diesem Gerät abonniert.")
        rule.onNodeWithText("news/#").assertExists()
        click("Entfernen")
        waitFor("Abo auf diesem Gerät entfernt.")
        rule.onNodeWithText("news/#").assertDoesNotExist()
    }

    @Test
    fun tokenSurvivesNewStartUntilLogout() {
        register()
        waitFor("Erfolgreich angemeldet.")
        // After the relaunch, the topics appear without a new login because the stored token is
        // reused.
        launch()
        waitFor("Wetter Berlin")
        click("Abmelden")
        waitFor("Anmelden")
        assertNull(runBlocking { SessionStore(app).token() })
    }

    @Test
    fun newerUpdateIsOfferedAndDismissed() {
        waitFor("Neue Version 0.1.6")
        rule.onNodeWithText("Schnellere Anmeldung.").assertExists()
        click("Später")
        rule.onNodeWithText("Neue Version 0.1.6").assertDoesNotExist()
    }

    @Test
    fun updateOfSameVersionOrFailedCheckIsNotOffered() {
        val file = File.createTempFile("update", ".json")
        // The literal "6," in the update file is replaced by the app's own version code, so the
        // offered version equals the installed one.
        file.writeText(File("stubs/update.json").readText().replace("6,", "${BuildConfig.VERSION_CODE},"))
        stub.stop()
        stub = BackendStub(updateFile = file).start()
        launch()
        await(viewModel().checkForUpdate())
        stub.stop()
        // The second check runs with no server, and a failed check must leave no error behind
        // either.
        await(viewModel().checkForUpdate())
        // Equality with a default UiState showing no loading means no update, error or message was
        // set and the app is still logged out.
        assertEquals(UiState(isLoading = false), viewModel().state.value)
    }

    @Test
    fun installDownloadsApkAndOpensInstaller() {
        waitFor("Installieren")
        click("Installieren")
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("http://127.0.0.1:8765/downloads/messageme-0.1.6.apk", request.uri.toString())
        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // An id that does not match the enqueued download must not start the installer; the test
        // relies on the download having id 0.
        activity.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        shadowOf(activity.mainLooper).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        // putExtra overwrites the id on the same intent before it is sent again.
        activity.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(activity.mainLooper).idle()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://eu.torvefen.messageme.dateien/downloads/messageme-0.1.6.apk", install.data.toString())
    }
}
