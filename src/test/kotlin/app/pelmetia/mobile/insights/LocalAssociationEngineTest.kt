/*
 * Tests LocalAssociationEngine with a registry parsed from the shipped contract. analyze pairs
 * each numeric signal day with the mood group lagDays later and compares each contrast group
 * against euthymic days. It reports a result or an insufficient-data entry per data type, source,
 * lag and contrast, with Benjamini-Hochberg adjusted p-values, plus Spearman correlations between
 * signal pairs. authoritativeMoodByDate, the mood observation builders and mergeLocalFirst are
 * each checked on their own.
 */
package app.pelmetia.mobile.insights

import android.app.Application
import app.pelmetia.mobile.data.MoodEntryEntity
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalAssociationEngineTest {
    /**
     * Parsed fresh before each test; analyze rejects data types it does not declare.
     */
    private lateinit var registry: SignalProcessingRegistry

    @Before
    fun parseContract() {
        registry = SignalProcessingRegistry.parse(shippedContract())
    }

    /**
     * Day n after a fixed start, as an ISO date string, so moods and observations with the same n
     * share a date.
     */
    private fun date(n: Int) = LocalDate.of(2024, 1, 1).plusDays(n.toLong()).toString()

    /**
     * Mood entry on day n with id m<n> by default; updatedAt decides which of two entries for a
     * day wins.
     */
    private fun mood(n: Int, state: String, updatedAt: String = "2024-02-01T00:00:00Z", id: String = "m$n") =
        MoodEntryEntity(id = id, date = date(n), state = state, updatedAt = updatedAt)

    /**
     * Numeric observation on day n, by default health_connect steps from instance "phone" with
     * unit count.
     */
    private fun obs(n: Int, value: Double, type: String = "steps_daily", source: String = "health_connect", key: String? = "phone") =
        NumericSignalObservation(date(n), type, value, "count", source, key)

    @Test
    fun pairsEachSignalDayWithTheMoodGroupLagDaysLater() {
        // Days 1-10 euthymic, 11-20 elevated (mania and hypomania group together); day 21 is not a group.
        val moods = (1..10).map { mood(it, "Euthymia") } + (11..20).map { mood(it, if (it % 2 == 0) "Mania" else "Hypomania") } +
            mood(21, "Unknown")
        // The signal runs one day ahead of the mood it precedes.
        val signal = (0..19).map { obs(it, (if (it >= 10) 100.0 else 10.0) + it % 3) }
        val result = LocalAssociationEngine.analyze(moods, signal, registry)
        // At lag 1 signal day d meets mood day d + 1: days 0-9 meet euthymic days 1-10 and days
        // 10-19 meet elevated days 11-20, so all 20 signal days pair.
        val lag1 = result.moodSignals.single { it.lagDays == 1 && it.contrast == MoodAssociationContrast.ELEVATED_VS_EUTHYMIC }
        assertEquals(10, lag1.referenceDays)
        assertEquals(10, lag1.comparisonDays)
        assertEquals(20, lag1.pairedDays)
        assertEquals(1.0, lag1.coverage, 0.0)
        // Values of 10-12 against 100-102 never overlap, which the assertions tie to a large
        // effect, a positive interval and a zero p-value.
        assertTrue(lag1.effectSize > 10)
        assertTrue(lag1.confidenceInterval.start > 0)
        assertEquals(0.0, lag1.pValue, 0.0)
        assertEquals("health_connect", lag1.sourceType)
        assertEquals("phone", lag1.sourceInstanceKey)
        // At lag 0 signal day 0 has no mood: 10 euthymic and 9 elevated days, 19 of 20 covered.
        val lag0 = result.moodSignals.single { it.lagDays == 0 }
        assertEquals(10 to 9, lag0.referenceDays to lag0.comparisonDays)
        assertEquals(0.95, lag0.coverage, 0.0)
        // At lag 7 only signal days 0-3 meet a euthymic mood.
        val lag7 = result.insufficientData.single { it.lagDays == 7 && it.contrast == MoodAssociationContrast.ELEVATED_VS_EUTHYMIC }
        // Signal days 0-3 meet euthymic days 7-10, four days, one under the minimum of five.
        assertEquals("insufficient_samples", lag7.reasonCode)
        assertEquals("insufficient_data", lag7.status)
        assertEquals(listOf(0, 1, 3), result.moodSignals.map { it.lagDays })
        // No depressed, mixed or psychosis days: each of those contrasts is insufficient at every lag.
        assertEquals(13, result.insufficientData.size)
    }

    @Test
    fun fiveDaysPerGroupIsTheMinimum() {
        val moods = (1..5).map { mood(it, "Euthymia") } + (6..10).map { mood(it, "Severe Depression") } +
            (11..14).map { mood(it, "Mixed Episode") } +
            // An inactive or deleted entry does not count, even when newer.
            mood(12, "Euthymia", updatedAt = "2024-03-01T00:00:00Z", id = "inactive").copy(active = false) +
            mood(13, "Euthymia", updatedAt = "2024-03-01T00:00:00Z", id = "deleted").copy(deleted = true)
        val signal = (1..14).map { obs(it, it.toDouble()) }
        val result = LocalAssociationEngine.analyze(moods, signal, registry)
        // Days 1-5 and 6-10 give five per group, exactly the minimum; mixed has only days 11-14.
        val depressed = result.moodSignals.single { it.lagDays == 0 && it.contrast == MoodAssociationContrast.DEPRESSED_VS_EUTHYMIC }
        assertEquals(5 to 5, depressed.referenceDays to depressed.comparisonDays)
        val mixed = result.insufficientData.single { it.lagDays == 0 && it.contrast == MoodAssociationContrast.MIXED_VS_EUTHYMIC }
        assertEquals("insufficient_samples", mixed.reasonCode)
        assertEquals(5, result.minimumMoodDaysPerGroup)
    }

    @Test
    fun constantGroupsGiveNoEffectOrInsufficientVariation() {
        val moods = (1..5).map { mood(it, "Euthymia") } + (6..10).map { mood(it, "Dysthymia") }
        // Steps are 7 on every day, so both groups match exactly.
        val same = (1..10).map { obs(it, 7.0) }
        // Sleep is constant within each group, 400 for euthymic and 600 for depressed, so the
        // groups differ with no spread inside either.
        val apart = (1..10).map { obs(it, if (it <= 5) 400.0 else 600.0, type = "sleep_minutes_daily") }
        val result = LocalAssociationEngine.analyze(moods, same + apart, registry)
        val flat = result.moodSignals.single { it.lagDays == 0 && it.contrast == MoodAssociationContrast.DEPRESSED_VS_EUTHYMIC }
        assertEquals("steps_daily", flat.dataType)
        assertEquals(0.0, flat.effectSize, 0.0)
        assertEquals(0.0..0.0, flat.confidenceInterval)
        assertEquals(1.0, flat.pValue, 0.0)
        // Distinct constant groups are refused as insufficient_variation instead of giving an
        // effect.
        val split = result.insufficientData.single {
            it.dataType == "sleep_minutes_daily" && it.lagDays == 0 && it.contrast == MoodAssociationContrast.DEPRESSED_VS_EUTHYMIC
        }
        assertEquals("insufficient_variation", split.reasonCode)
    }

    @Test
    fun adjustedPValuesAreBenjaminiHochbergOverEveryResult() {
        val moods = (1..15).map { mood(it, "Euthymia") } + (16..30).map { mood(it, "Moderate Depression") }
        // Three data types, each shifted up on the 15 depressed days over a repeating pattern, at
        // four lags for one contrast, give 12 results.
        val signals = (1..30).flatMap { n ->
            val shift = if (n > 15) 1.0 else 0.0
            listOf(
                obs(n, shift * 2 + (n * 37 % 11)),
                obs(n, shift * 3 + (n * 13 % 7), type = "sleep_minutes_daily"),
                obs(n, shift + (n * 7 % 5), type = "mood_note_length_daily", source = "android"),
            )
        }
        val results = LocalAssociationEngine.analyze(moods, signals, registry).moodSignals
        assertEquals(12, results.size)
        val sorted = results.sortedBy { it.pValue }
        sorted.forEachIndexed { rank, result ->
            val expected = (rank until sorted.size).minOf { k -> sorted[k].pValue * sorted.size / (k + 1) }.coerceAtMost(1.0)
            assertEquals(expected, result.adjustedPValue, 1e-4)
            assertTrue(result.adjustedPValue >= result.pValue)
        }
        // At least one adjustment must raise a p-value, so equal values cannot pass the check.
        assertTrue(results.any { it.adjustedPValue > it.pValue })
        // Sorted by data type, then source, instance, contrast and lag.
        assertEquals(
            results.sortedWith(compareBy({ it.dataType }, { it.sourceType }, { it.lagDays })),
            results,
        )
    }

    @Test
    fun signalPairsAreSpearmanOverAtLeastFourteenSharedDays() {
        val days = 1..14
        // Steps rise with n, sleep with n squared, SpO2 falls and resting rate is constant, giving
        // ranks that correlate at 1, -1 or 0 with steps.
        val observations = days.flatMap { n ->
            listOf(
                obs(n, n.toDouble()),
                obs(n, n.toDouble() * n, type = "sleep_minutes_daily"),
                obs(n, -n.toDouble(), type = "spo2_daily_avg"),
                obs(n, 5.0, type = "hr_resting_daily_avg"),
                // Ground truth is not associated, and a NaN day leaves only thirteen.
                obs(n, 1.0, type = "mood_selfreport", source = "android"),
                obs(n, if (n == 3) Double.NaN else n.toDouble(), type = "hrv_ms_daily_avg"),
            )
        } + obs(20, 1.0, type = "hrv_ms_daily_avg")
        // No moods, so only signal pairs matter here.
        val pairs = LocalAssociationEngine.analyze(emptyList(), observations, registry).signalPairs
        val rho = pairs.associate { (it.leftDataType to it.rightDataType) to it.correlation }
        // HRV's day 20 shares no day with the others, so HRV stays at thirteen shared days and
        // forms no pair, leaving six pairs among four types.
        assertEquals(
            mapOf(
                ("steps_daily" to "sleep_minutes_daily") to 1.0,
                ("steps_daily" to "spo2_daily_avg") to -1.0,
                ("steps_daily" to "hr_resting_daily_avg") to 0.0,
                ("sleep_minutes_daily" to "spo2_daily_avg") to -1.0,
                ("sleep_minutes_daily" to "hr_resting_daily_avg") to 0.0,
                ("spo2_daily_avg" to "hr_resting_daily_avg") to 0.0,
            ),
            rho,
        )
        assertEquals(14, pairs.first().pairedDays)
        // Ties share the average rank.
        val tied = (1..14).flatMap { n -> listOf(obs(n, (n / 2).toDouble()), obs(n, n.toDouble(), type = "sleep_minutes_daily")) }
        // n / 2 is integer division, so the values 0, 1, 1, 2, 2, ..., 6, 6, 7 tie in pairs and
        // each pair shares its averaged rank.
        assertEquals(0.9934, LocalAssociationEngine.analyze(emptyList(), tied, registry).signalPairs.single().correlation, 0.0)
    }

    @Test
    fun anUndeclaredDataTypeIsRefused() {
        // A type outside the parsed contract fails the whole call rather than being skipped.
        assertThrows(IllegalArgumentException::class.java) {
            LocalAssociationEngine.analyze(emptyList(), listOf(obs(1, 1.0, type = "screen_time_daily")), registry)
        }
    }

    @Test
    fun localEntriesWinTiesAndOnlyActiveEntriesCount() {
        val local = listOf(mood(1, "Mania", id = "local"), mood(2, "Euthymia", "2024-02-01T00:00:00Z", "old"))
        val server = listOf(
            mood(1, "Dysthymia", id = "server"),
            mood(2, "Dysthymia", "2024-02-02T00:00:00Z", "newer"),
            mood(3, "Dysthymia", "2024-02-02T00:00:00Z", "gone").copy(active = false),
        )
        // Day 1 has equal updatedAt, so local wins; on day 2 the server entry is a day newer and
        // wins; day 3 is absent because its only entry is inactive.
        val merged = LocalAssociationEngine.authoritativeMoodByDate(local, server)
        assertEquals(mapOf(date(1) to "local", date(2) to "newer"), merged.mapValues { it.value.id })
    }

    @Test
    fun moodEntriesBecomeConfidenceAndNoteObservations() {
        val entries = listOf(
            mood(1, "Euthymia").copy(confidence = 85, note = "good"),
            mood(2, "Euthymia").copy(confidence = 150, note = ""),
            mood(3, "Euthymia").copy(note = "a".repeat(600)),
        )
        // Confidence 85 becomes 0.85, and 150 is capped at 1.0.
        val confidence = LocalAssociationEngine.moodConfidenceObservations(entries, "device").associate { it.date to it.value }
        assertEquals(0.85, confidence[date(1)]!!, 1e-9)
        assertEquals(1.0, confidence[date(2)]!!, 0.0)
        val notes = LocalAssociationEngine.moodNoteObservations(entries, "device")
        // The empty note on day 2 yields nothing, and the 600-character note's length is capped at
        // 500.
        assertEquals(setOf(date(1), date(3)), notes.map { it.date }.toSet())
        assertEquals(0.6124, notes.single { it.date == date(1) && it.dataType == "mood_note_sentiment_daily" }.value, 0.0)
        assertEquals(500.0, notes.single { it.date == date(3) && it.dataType == "mood_note_length_daily" }.value, 0.0)
        assertTrue(notes.all { it.sourceType == "android" && it.sourceInstanceKey == "device" })
    }

    @Test
    fun mergeDropsOnlyThisDevicesDuplicatedHealthConnectRows() {
        val local = listOf(obs(1, 10.0))
        val duplicate = obs(1, 11.0)
        val otherDay = obs(2, 12.0)
        val otherDevice = obs(1, 13.0, key = "tablet")
        val provider = obs(1, 4.0, type = "social_posts_daily", source = "bluesky", key = "phone")
        // Only the same-day health_connect row from this device's key "phone" is dropped; another
        // day, another device and a bluesky row with the same key stay, appended after the local
        // rows.
        val merged = LocalAssociationEngine.mergeLocalFirst(local, listOf(duplicate, otherDay, otherDevice, provider), "phone")
        assertEquals(local + listOf(otherDay, otherDevice, provider), merged)
    }
}
