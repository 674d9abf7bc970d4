package app.pelmetia.mobile.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import app.pelmetia.mobile.MainActivity
import app.pelmetia.mobile.PelmeTiaApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stubs.healthconnect.HealthConnectStandIn
import stubs.server.AccountServerStub

internal const val EMAIL = "ada@example.org"

internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Installs the stand-ins before the activity starts: the keystore the app's encrypted stores need,
 * an empty Health Connect, and the account server the app's API is then built against.
 */
internal class StandIns : ExternalResource() {
    lateinit var stub: AccountServerStub

    override fun before() {
        stubs.keystore.install()
        HealthConnectStandIn.install()
        stub = AccountServerStub.start(invited = listOf(EMAIL))
        System.setProperty("pelmetia.apiBaseUrl", stub.baseUrl)
    }

    override fun after() {
        System.clearProperty("pelmetia.apiBaseUrl")
        stub.close()
    }
}

internal val AppRule.app get() = ApplicationProvider.getApplicationContext<PelmeTiaApplication>()
internal val AppRule.dao get() = app.database.moodDao()

/** Room refuses the main thread, which is the test thread under Robolectric. */
internal fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

internal fun AppRule.await(condition: () -> Boolean) = waitUntil(30_000, condition)

internal fun AppRule.awaitNode(matcher: SemanticsMatcher) =
    await { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

internal fun AppRule.awaitText(text: String, substring: Boolean = false) = awaitNode(hasText(text, substring))

/** Bottom-bar items are the clickable nodes carrying the tab label; screen headings are not. */
internal fun AppRule.openTab(label: String) {
    onNode(hasText(label) and hasClickAction()).performClick()
    waitForIdle()
}

/** Signs in through the repository against the stand-in, as the email flow does. */
internal fun AppRule.signIn(standIns: StandIns) = io {
    app.accountRepository.requestCode(EMAIL)
    app.accountRepository.verifyCode(EMAIL, requireNotNull(standIns.stub.lastCode(EMAIL)))
}
