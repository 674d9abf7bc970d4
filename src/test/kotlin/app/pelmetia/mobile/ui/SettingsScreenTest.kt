package app.pelmetia.mobile.ui

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.pelmetia.mobile.MainActivity
import app.pelmetia.mobile.data.HealthDailyEntity
import app.pelmetia.mobile.data.MoodEntryEntity
import app.pelmetia.mobile.data.PendingSyncEntity
import app.pelmetia.mobile.data.SourceConsentEntity
import app.pelmetia.mobile.data.moodSyncPayload
import app.pelmetia.mobile.health.HealthConnectRepository
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.healthconnect.HealthConnectStandIn
import stubs.healthconnect.ShadowHealthConnectManager
import stubs.healthconnect.ShadowSdkExtensions

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowHealthConnectManager::class, ShadowSdkExtensions::class])
class SettingsScreenTest {
    private val standIns = StandIns()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(rule)

    @Test
    fun collectLocallyWithTheCorePermissionHeldTurnsOnAndIngests() {
        // Grants the core permissions up front, so turning on local collection needs no permission
        // prompt.
        HealthConnectStandIn.grant(*HealthConnectRepository.CORE_PERMISSIONS.toTypedArray())
        // Places the 30-minute steps record at noon UTC yesterday.
        val noon = LocalDate.now().minusDays(1).atTime(12, 0).toInstant(ZoneOffset.UTC)
        HealthConnectStandIn.put(StepsRecord(noon, ZoneOffset.UTC, noon.plusSeconds(1800), ZoneOffset.UTC, 4321, Metadata.manualEntry()))
        rule.openTab("Settings")
        rule.awaitText("Available; sleep and steps permission granted.")

        rule.onNodeWithText("Collect locally: Off").performScrollTo().performClick()
        rule.awaitText("Collect locally: On")
        // Collection must write a steps_daily row holding the record's 4321 steps.
        rule.await { io { rule.dao.healthDailyAll() }.any { it.dataType == "steps_daily" && it.value == 4321.0 } }
    }

    @Test
    fun eachHealthToggleAsksInTurnAndAppliesTheGrant() {
        val noon = LocalDate.now().minusDays(1).atTime(12, 0).toInstant(ZoneOffset.UTC)
        HealthConnectStandIn.put(
            StepsRecord(noon, ZoneOffset.UTC, noon.plusSeconds(1800), ZoneOffset.UTC, 4321, Metadata.manualEntry()),
            HeartRateVariabilityRmssdRecord(noon, ZoneOffset.UTC, 42.0, Metadata.manualEntry()),
        )
        rule.openTab("Settings")
        // A request is done once the collection it starts has run; only then is the next toggle tapped.
        val toggles = listOf(
            "Collect locally" to "Updated 1 observed daily aggregates",
            "Collect cardiac summaries (HRV, oxygen saturation, resting heart rate)" to "Updated 2 observed daily aggregates",
            "Allow background collection" to null,
            "Extend history backfill" to null,
        )
        for ((label, collected) in toggles) {
            rule.onNodeWithText("$label: Off").performScrollTo().performClick()
            rule.onNodeWithText("$label: Off").assertExists()
            HealthConnectStandIn.answerPermissionRequest(rule.activity)
            rule.awaitText("$label: On")
            // Collection messages are expected only for the first two toggles, with 1 and then 2
            // updated aggregates from the two seeded records; the last two show none.
            collected?.let { rule.awaitText(it, substring = true) }
        }
        val consent = io { rule.dao.sourceConsent("health_connect") }!!
        // All three consent flags set by the later toggles must be stored.
        assertTrue(consent.expandedCollection && consent.backgroundCollection && consent.extendedHistory)
    }

    @Test
    fun quarantinedMoodUploadCanBeCopiedAndRetried() {
        val row = PendingSyncEntity(payload = moodSyncPayload(MoodEntryEntity(state = "Mania"), "device"))
        io {
            rule.dao.enqueue(row)
            // Quarantining with validation_failed is what the screen then reports as needing
            // attention.
            rule.dao.quarantinePending(row.id, "validation_failed", "2024-01-01T00:00:00Z")
        }
        rule.openTab("Settings")
        rule.awaitText("1 mood operation(s) need attention", substring = true)

        rule.onNodeWithText("Copy diagnostic details").performScrollTo().performClick()
        val clipboard = rule.app.getSystemService(ClipboardManager::class.java)!!
        // The copied text must end with the failure summary, counting failed operations per error
        // code.
        assertTrue(
            clipboard.primaryClip!!.getItemAt(0).text.toString()
                .endsWith(" mood sync status: 1 failed operation(s); validation_failed: 1"),
        )

        // Retrying needs a signed-in session.
        rule.signIn(standIns)
        rule.onNodeWithText("Retry mood upload").performScrollTo().performClick()
        rule.awaitText("No mood sync failures need attention.")
        // A null row also makes the ?. call give null, so this passes whether the retry removed
        // the row or cleared its error code.
        assertTrue(io { rule.dao.pendingById(row.id) }?.lastErrorCode == null)
    }

    @Test
    fun eraseLocalMoodDataNeedsASecondTap() {
        io { rule.dao.upsert(MoodEntryEntity(state = "Euthymia")) }
        rule.openTab("Settings")

        rule.onNodeWithText("Erase local mood data").performScrollTo().performClick()
        rule.onNodeWithText("Confirm erase local mood data").performScrollTo()
        // After the first tap only the confirm button appears; the entry is still stored.
        assertEquals(1, io { rule.dao.observeActive().first() }.size)

        rule.onNodeWithText("Confirm erase local mood data").performClick()
        // The original button text returns once the erase completes.
        rule.awaitText("Erase local mood data")
        assertTrue(io { rule.dao.observeActive().first() }.isEmpty())
    }

    @Test
    fun eraseLocalHealthConnectDataNeedsASecondTapAndResetsConsent() {
        io {
            // Seeds consent with local collection and aggregate sync on, plus one steps row, so
            // the erase has both to reset.
            rule.dao.upsertSourceConsent(SourceConsentEntity("health_connect", collectLocally = true, syncAggregates = true))
            rule.dao.upsertHealth(listOf(HealthDailyEntity(id = "steps", date = "2024-01-01", dataType = "steps_daily", value = 10.0, unit = "count", capturedAt = "2024-01-01T12:00:00Z")))
        }
        rule.openTab("Settings")
        rule.awaitText("Collect locally: On")

        rule.onNodeWithText("Erase local Health Connect data").performScrollTo().performClick()
        // The first tap deletes nothing.
        assertEquals(1, io { rule.dao.healthDailyAll() }.size)
        rule.onNodeWithText("Confirm erase local Health Connect data").performScrollTo().performClick()
        rule.awaitText("Collect locally: Off")
        assertTrue(io { rule.dao.healthDailyAll() }.isEmpty())
        // Erasing also turns aggregate sync off in the stored consent.
        assertFalse(io { rule.dao.sourceConsent("health_connect") }!!.syncAggregates)
    }
}
