/*
 * Seeds mood entries dated relative to today and checks the Insights screen's per-state day counts
 * and its check-in confidence association, which reads "Insufficient data" until both states have
 * five days.
 */
package app.pelmetia.mobile.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.pelmetia.mobile.MainActivity
import app.pelmetia.mobile.data.MoodEntryEntity
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class InsightsScreenTest {
    private val standIns = StandIns()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(rule)

    /**
     * Inserts an entry dated daysAgo days before today with the given state and confidence.
     */
    private fun logDay(daysAgo: Long, state: String, confidence: Int) = io {
        rule.dao.upsert(MoodEntryEntity(date = LocalDate.now().minusDays(daysAgo).toString(), state = state, confidence = confidence))
    }

    @Test
    fun countsDaysPerStateAndShowsAnAssociationOnceFiveDaysPerGroupExist() {
        (1L..4L).forEach { logDay(it, "Euthymia", 80 + it.toInt()) }
        (5L..9L).forEach { logDay(it, "Dysthymia", 30 + it.toInt()) }
        rule.openTab("Insights")

        rule.awaitText("4 days")
        rule.onNodeWithText("5 days").assertExists()
        // Four Euthymia days against five Dysthymia days leaves one group short, so no association
        // yet.
        rule.onNodeWithText("Check-in confidence: Insufficient data", substring = true).assertExists()

        logDay(10, "Euthymia", 85)
        // Waits for two "5 days" nodes, since one already exists before the tenth day is added.
        rule.await { rule.onAllNodesWithText("5 days").fetchSemanticsNodes().size == 2 }
        rule.awaitText("Check-in confidence: effect=", substring = true)
        rule.onAllNodesWithText("Insufficient data", substring = true).assertCountEquals(0)
    }
}
