/*
 * Drives MainActivity through Compose test rules against StandIns, whose stub issues sign-in
 * codes, accepts app passwords and sets connection statuses. The email test logs two check-ins,
 * signs in with the stub's code, enables sync and signs out. The Sources tests list providers,
 * connect and disconnect Bluesky with an app password, and start a reconnect for a connection the
 * stub marks reauth_required.
 */
package app.pelmetia.mobile.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.pelmetia.mobile.MainActivity
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class AccountScreensTest {
    private val standIns = StandIns()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(rule)

    @Test
    fun emailCodeSignsInAndSignOutRevokesTheSession() {
        rule.onNodeWithText("Dysthymia").performScrollTo().performClick()
        rule.onNodeWithText("Euthymia").performScrollTo().performClick()
        // Two taps create two pending mobile_sync rows; waiting for both keeps the later counts
        // from racing the writes.
        rule.await { io { rule.dao.pendingByKind("mobile_sync") }.size == 2 }
        // single fails unless both check-ins share one date, which the count text checked later
        // includes.
        val date = io { rule.dao.observeActive().first() }.map { it.date }.distinct().single()
        rule.openTab("Settings")
        // Google sign-in is shown disabled, with the note that this build has no Google
        // configuration.
        rule.onNodeWithText("Continue with Google on this device").performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("Google sign-in is not configured in this build.").assertExists()

        rule.onNodeWithText("Email").performScrollTo().performTextInput(EMAIL)
        rule.onNodeWithText("Email signature code").performScrollTo().performClick()
        rule.awaitText("Six-digit code")
        // Types the last code the stub issued for EMAIL, so no real mail is involved.
        rule.onNodeWithText("Six-digit code").performScrollTo().performTextInput(standIns.stub.lastCode(EMAIL)!!)
        rule.onNodeWithText("Sign in").performScrollTo().performClick()

        // Signing in refreshes the sources afterwards; the buttons stay disabled while that runs.
        rule.awaitNode(hasText("Sign out this device session") and isEnabled())
        rule.onNodeWithText("Link Google account").performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("2 eligible local record(s)", substring = true).assertExists()
        rule.onNodeWithText("Mood check-ins: 2 on $date").assertExists()
        rule.onNodeWithText("Enable sync for future entries only").performScrollTo().performClick()
        rule.awaitNode(hasText("Account sync: On"))
        rule.awaitNode(hasText("Sign out this device session") and isEnabled())
        rule.onNodeWithText("Sign out this device session").performScrollTo().performClick()
        rule.awaitText("Email signature code")
        // Signing out must also clear the stored token, not only change the screen.
        assertEquals(null, rule.app.tokenStore.load())
    }

    @Test
    fun sourcesListTheStandInCatalogAndConnectBlueskyWithAnAppPassword() {
        rule.openTab("Sources")
        rule.awaitText("Sign in from Settings", substring = true)
        // The stub must accept this handle and password pair before the screen submits them.
        standIns.stub.acceptAppPassword("ada.bsky.social", "abcd-efgh-ijkl-mnop")
        rule.signIn(standIns)

        rule.awaitText("Bluesky")
        rule.onNodeWithText("Health Connect").assertExists()
        rule.onNodeWithText("Mastodon").assertExists()
        // Reddit awaits approval and is not connected, so it is hidden.
        rule.onNodeWithText("Reddit").assertDoesNotExist()

        rule.onNodeWithText("Bluesky handle").performTextInput("ada.bsky.social")
        rule.onNodeWithText("Advanced: connect with an app password").performClick()
        rule.onNodeWithText("Bluesky app password").performTextInput("abcd-efgh-ijkl-mnop")
        rule.onNodeWithText("Connect and erase app-password text").performClick()

        rule.awaitText("connected.", substring = true)
        rule.awaitText("Disconnect only this account")
        // The password field is gone after connecting, as the button's label promises.
        rule.onNodeWithText("Bluesky app password").assertDoesNotExist()

        rule.onNodeWithText("Disconnect only this account").performClick()
        // Disconnect runs only after this second, confirming tap.
        rule.onNodeWithText("Confirm disconnect").performScrollTo().performClick()
        rule.awaitText("disconnected. Existing aggregates were kept.", substring = true)
    }

    @Test
    fun reconnectReauthorizesTheExistingConnection() {
        standIns.stub.acceptAppPassword("ada.bsky.social", "abcd-efgh-ijkl-mnop")
        rule.signIn(standIns)
        // Connects directly through the repository so only the reconnect path goes through the UI;
        // the stub then marks that connection reauth_required and returns its id.
        io { rule.app.accountRepository.connectProviderWithAppPassword("bluesky", "ada.bsky.social", "abcd-efgh-ijkl-mnop") }
        val connectionId = standIns.stub.setConnectionStatus("ada.bsky.social", "reauth_required")
        rule.openTab("Sources")
        rule.onNodeWithText("Refresh").performClick()
        rule.awaitText("ada.bsky.social: reauth_required")

        // The wait's condition is always false, so the assertion holds only if the refusal is
        // thrown while waiting; the pending authorization checked afterwards must carry the row id
        // the stub returned.
        rule.onNodeWithText("Reconnect").performClick()
        // The browser then refuses the stand-in's plain-http URL, which no trusted host serves; the
        // refusal surfaces in a frame or at the next idle check.
        assertThrows(IllegalArgumentException::class.java) { rule.await { rule.waitForIdle(); false } }
        // Only the connectors.reconnect answer leaves a pending authorization tied to the row id.
        assertEquals(connectionId, rule.app.accountRepository.state.value.pendingProviderAuthorization?.sourceRowId)
    }
}
