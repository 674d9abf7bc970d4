/*
 * Drives MainActivity through Compose and checks the mood table and the pending "mobile_sync"
 * queue after each action. StandIns is the outer rule, so its keystore, Health Connect and account
 * server exist before the activity starts. queuedOperations turns each queued payload into
 * "id:operation" so a whole queue compares as a list.
 */
package app.pelmetia.mobile.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.pelmetia.mobile.MainActivity
import app.pelmetia.mobile.data.MoodEntryEntity
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TodayHistoryTest {
    private val standIns = StandIns()
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The chain runs StandIns before the activity and tears it down only after the activity ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(rule)

    /**
     * Reads only the first record of each payload, taking its sampleUuid and metadata.operation,
     * e.g. "<entry id>:upsert".
     */
    private fun queuedOperations(): List<String> = io { rule.dao.pendingByKind("mobile_sync") }.map {
        val record = JSONObject(it.payload).getJSONObject("json").getJSONArray("records").getJSONObject(0)
        record.getString("sampleUuid") + ":" + record.getJSONObject("metadata").getString("operation")
    }

    @Test
    fun moodButtonStoresTheEntryAndQueuesItsUpsert() {
        rule.onNodeWithText("Hypomania").performScrollTo().performClick()

        // Waits for the queue before reading the entry, so that single() sees the stored row.
        rule.await { queuedOperations().isNotEmpty() }
        val entry = io { rule.dao.observeActive().first() }.single()
        assertEquals("Hypomania", entry.state)
        assertEquals(listOf("${entry.id}:upsert"), queuedOperations())
    }

    @Test
    fun historyEditsDeactivatesAndDeletesALog() {
        val entry = MoodEntryEntity(state = "Euthymia", confidence = 70)
        io { rule.dao.upsert(entry) }
        rule.openTab("History")
        rule.awaitText("Euthymia")

        rule.onNodeWithText("Edit").performClick()
        // 150 is outside the 0-100 range, so Save must stay disabled until a value in range
        // replaces it.
        rule.onNodeWithText("Confidence 0-100").performTextReplacement("150")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNodeWithText("Confidence 0-100").performTextReplacement("40")
        rule.onNodeWithText("Dysthymia").performScrollTo().performClick()
        rule.onNodeWithText("Save").assertIsEnabled().performClick()
        // Polls the stored state, since the save lands asynchronously; confidence is checked only
        // after.
        rule.await { io { rule.dao.moodEntry(entry.id) }?.state == "Dysthymia" }
        assertEquals(40, io { rule.dao.moodEntry(entry.id) }!!.confidence)
        // The edit's upsert leaves one queued item for the entry, not a second one.
        assertEquals(listOf("${entry.id}:upsert"), queuedOperations())

        rule.awaitText("Deactivate")
        rule.onNodeWithText("Deactivate").performClick()
        rule.awaitText("Reactivate")
        assertFalse(io { rule.dao.moodEntry(entry.id) }!!.active)
        // Only the newest payload for an entry stays queued.
        assertEquals(listOf("${entry.id}:deactivate"), queuedOperations())

        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete mood log").performClick()
        rule.awaitText("No mood logs on this device.")
        // Delete keeps the row and sets its deleted flag, while the list shows no logs.
        assertTrue(io { rule.dao.moodEntry(entry.id) }!!.deleted)
        assertEquals(listOf("${entry.id}:delete"), queuedOperations())
    }
}
