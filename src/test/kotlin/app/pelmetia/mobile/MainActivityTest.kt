/*
 * Robolectric tests that launch the app's activities through real intents, with a local account
 * server started before each test and closed after it. Setup points the app's API and update-feed
 * URLs at that server through system properties before any activity is launched, so each launch
 * inside a test reaches it. The compose rule launches nothing itself. It finds the Compose content
 * of whatever activity ActivityScenario starts, which is why each test opens its own scenario and
 * closes it with use.
 */
package app.pelmetia.mobile

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import stubs.server.AccountServerStub

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * An empty compose rule starts no activity and only attaches to the one each test launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: AccountServerStub
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        server = AccountServerStub.start()
        // Set before any test launches an activity, so the server URLs are already in place when
        // the activity starts.
        System.setProperty("pelmetia.apiBaseUrl", server.baseUrl)
        System.setProperty("pelmetia.updateFeedUrl", server.updateFeedUrl)
        stubs.keystore.install()
    }

    @After
    fun tearDown() = server.close()

    /**
     * The !! makes the test fail at once if the package has no launcher entry. NEW_TASK is added
     * because the start does not come from an activity.
     */
    private fun launcherIntent(): Intent =
        context.packageManager.getLaunchIntentForPackage(context.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    @Test
    fun startsFromTheLauncherWithTheFiveTabs() {
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            for (tab in listOf("Today", "History", "Insights", "Sources", "Settings")) {
                // Requiring selectability matches the tab itself, not another node that shows the
                // same word, such as the History screen heading.
                compose.onNode(hasText(tab) and isSelectable()).assertExists()
            }
        }
    }

    @Test
    fun updateCheckRecordsABaselineThenOffersTheFeedsUpdateWhenDue() {
        // The test reads and backdates the same preferences file the app uses for its update
        // check.
        val preferences = context.getSharedPreferences("direct_update_check", Context.MODE_PRIVATE)
        server.offerUpdate(versionCode = 7, versionName = "0.2.5")
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            // On the first launch only a nonzero baseline time is stored, and no dialog appears,
            // even though the server already offers a newer version.
            assertNotEquals(0L, preferences.getLong("last_check_ms", 0L))
            ShadowLooper.idleMainLooper()
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        }
        // A day later the feed is read and the newer version is offered.
        preferences.edit().putLong("last_check_ms", System.currentTimeMillis() - 25 * 60 * 60 * 1_000L).commit()
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            var dialog: AlertDialog? = null
            // The dialog does not appear at once, so the loop drains the main looper every 50 ms
            // for up to 10 seconds. If no dialog appears, dialog!! below fails the test.
            val deadline = System.currentTimeMillis() + 10_000
            while (dialog == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                ShadowLooper.idleMainLooper()
                dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
            }
            val button = dialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            assertEquals("View update", button.text.toString())
            // The click's started activity is recorded by the shadow rather than opened, so its
            // data URL can be compared directly.
            button.performClick()
            ShadowLooper.idleMainLooper()
            scenario.onActivity { activity ->
                assertEquals(
                    "https://updates.example/downloads/apps/app.pelmetia.mobile/0.2.5/",
                    shadowOf(activity).nextStartedActivity.dataString,
                )
            }
        }
    }

    /**
     * single() requires exactly one activity in this package to answer the rationale action, and
     * none or two fail the test. The found class is then started explicitly, so the test checks
     * both the manifest filter and that the screen renders.
     */
    @Test
    fun rationaleScreenOpensFromHealthConnectsIntent() {
        // Health Connect looks the screen up by its action, then starts what it found.
        val found = context.packageManager.queryIntentActivities(
            Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(context.packageName), 0,
        ).single().activityInfo
        val intent = Intent().setClassName(found.packageName, found.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<HealthPermissionsRationaleActivity>(intent).use {
            compose.onNodeWithText("Health Connect permissions can be revoked", substring = true).assertExists()
        }
    }
}
