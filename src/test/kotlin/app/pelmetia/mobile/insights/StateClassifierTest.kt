/*
 * Exercises StateClassifier on hand-built ClassifierDay values: the rule branches of classify,
 * self-report overrides, the hold-back when expected HRV is missing, neighbour smoothing in
 * classifySeries, and baseline averaging. Most tests compare against a fixed baseline of 7 hours
 * of sleep, 10 posts and neutral sentiment. The first series test instead derives its baseline
 * from the history it classifies.
 */
package app.pelmetia.mobile.insights

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StateClassifierTest {
    private val baseline = ClassifierBaseline(avgSleep = 7.0, avgPosts = 10.0, avgSentiment = 0.0)

    /**
     * Builds a day with zero steps and, by default, no sentiment spread, no HRV and no HRV
     * expected, so each test sets only the signals its branch needs.
     */
    private fun day(
        sleep: Double,
        posts: Int,
        sentiment: Double = 0.0,
        stdev: Double? = null,
        date: String = "2024-03-01",
        hrv: Double? = null,
        hrvProvided: Boolean = false,
    ) = ClassifierDay(date, sleep, posts, sentiment, steps = 0, sentimentStdev = stdev, avgHrv = hrv, hrvProvided = hrvProvided)

    private fun state(day: ClassifierDay, base: ClassifierBaseline = baseline) = StateClassifier.classify(day, base).predictedState

    @Test
    fun classifiesASeriesAgainstItsOwnBaselineWithSelfReports() {
        val history = listOf(
            day(11.0, 0, sentiment = -0.6, date = "2024-03-01"),
            day(3.0, 30, date = "2024-03-02"),
            day(7.0, 10, date = "2024-03-03"),
        )
        // Averages the three days: sleep (11 + 3 + 7) / 3 = 7, posts (0 + 30 + 10) / 3 ≈ 13.3,
        // sentiment -0.2; 30 posts is about 2.25 times that mean, so the second day reads as
        // mania.
        val base = StateClassifier.calculateBaseline(history)
        val report = ClassifierSelfReport(BipolarState.HYPOMANIA, 60, source = SelfReportSource.MANUAL)
        val result = StateClassifier.classifySeries(history, base, mapOf("2024-03-03" to report))
        // The manic second day is not smoothed, since its neighbours are a depression and a
        // hypomanic self-report rather than two depressive days.
        assertEquals(
            listOf(BipolarState.SEVERE_DEPRESSION, BipolarState.MANIA, BipolarState.HYPOMANIA),
            result.map { it.predictedState },
        )
        assertEquals(ClassificationSource.MANUAL, result[2].source)
    }

    @Test
    fun eachBranchInOrder() {
        // Sleep and posts match the next mania case; only the sentiment spread of 0.5 instead of
        // 0.1 makes this a mixed episode with confidence 0.85.
        val mixed = StateClassifier.classify(day(3.0, 20, stdev = 0.5), baseline)
        assertEquals(BipolarState.MIXED_EPISODE, mixed.predictedState)
        assertEquals(0.85, mixed.confidence, 0.0)
        assertEquals(BipolarState.MANIA, state(day(3.0, 20, stdev = 0.1)))
        // Five posts is below baseline, so the sentiment of 0.5 alone meets the high
        // activity/sentiment condition.
        assertEquals(BipolarState.MANIA, state(day(3.0, 5, sentiment = 0.5)))
        // 15 against 10 posts is exactly 1.5: not high activity, so only hypomania.
        assertEquals(BipolarState.HYPOMANIA, state(day(3.0, 15)))
        // Neither 5 hours (not under 4) nor 13 against 10 posts (a ratio of 1.3, not above 1.5)
        // meets a mania condition, so this lands on hypomania.
        assertEquals(BipolarState.HYPOMANIA, state(day(5.0, 13)))
        assertEquals(BipolarState.SEVERE_DEPRESSION, state(day(11.0, 0, sentiment = -0.6)))
        assertEquals(BipolarState.MODERATE_DEPRESSION, state(day(7.0, 2, sentiment = -0.4)))
        assertEquals(BipolarState.DYSTHYMIA, state(day(9.0, 5)))
        val euthymia = StateClassifier.classify(day(7.0, 10, sentiment = 0.1), baseline)
        assertEquals(BipolarState.EUTHYMIA, euthymia.predictedState)
        // Euthymia is the fallback, with a fixed confidence of 0.5 and no reasons.
        assertEquals(0.5, euthymia.confidence, 0.0)
        assertTrue(euthymia.reasons.isEmpty())
        // No recorded sleep keeps a busy, cheerful day out of the sleep-deficit branches.
        assertEquals(BipolarState.EUTHYMIA, state(day(0.0, 20, sentiment = 0.5)))
        // A zero post baseline divides by one.
        assertEquals(BipolarState.HYPOMANIA, state(day(5.0, 2), ClassifierBaseline(7.0, 0.0, 0.0)))
    }

    @Test
    fun noSleepAndNoPostsIsInsufficientAndCompletenessIsReported() {
        // Zero sleep and zero posts give UNKNOWN even with 4000 steps, yet the steps still mark
        // activity as present in dataCompleteness.
        val result = StateClassifier.classify(day(0.0, 0).copy(steps = 4000), baseline)
        assertEquals(BipolarState.UNKNOWN, result.predictedState)
        assertEquals(0.0, result.confidence, 0.0)
        assertEquals(listOf("Insufficient data"), result.reasons)
        assertEquals(ClassificationSource.ALGORITHMIC, result.source)
        assertEquals(DataCompleteness(sleep = false, activity = true, sentiment = false, hrv = false), result.dataCompleteness)
        // A sentiment spread of 0.0 still counts as sentiment data, and 10 posts mark activity
        // even with zero steps.
        assertEquals(
            DataCompleteness(sleep = true, activity = true, sentiment = true, hrv = true),
            StateClassifier.classify(day(7.0, 10, stdev = 0.0, hrv = 40.0), baseline).dataCompleteness,
        )
    }

    @Test
    fun selfReportOverridesTheAlgorithm() {
        // On its own this day is held back as UNKNOWN by the missing-HRV rule tested below, yet a
        // MANIA report on it is marked confirmed and a EUTHYMIA report is not.
        val maniaDay = day(3.0, 20, hrvProvided = true)
        val manual = StateClassifier.classify(maniaDay, baseline, ClassifierSelfReport(BipolarState.EUTHYMIA, 80, "fine", SelfReportSource.MANUAL))
        assertEquals(BipolarState.EUTHYMIA, manual.predictedState)
        // A manual report's confidence out of 100 becomes a fraction: 80 gives 0.8.
        assertEquals(0.8, manual.confidence, 1e-9)
        assertEquals(listOf("Self-reported: fine"), manual.reasons)
        assertEquals(ClassificationSource.MANUAL, manual.source)
        assertEquals(80, manual.selfReportConfidence)
        assertEquals("fine", manual.selfReportNotes)
        assertEquals(false, manual.isConfirmed)

        val agreeing = StateClassifier.classify(maniaDay, baseline, ClassifierSelfReport(BipolarState.MANIA, 90, source = SelfReportSource.MANUAL))
        assertEquals(listOf("Self-reported by user"), agreeing.reasons)
        assertEquals(true, agreeing.isConfirmed)

        val keyword = StateClassifier.classify(day(7.0, 10), baseline, ClassifierSelfReport(BipolarState.DYSTHYMIA, 20, source = SelfReportSource.KEYWORD, keyword = "tired"))
        assertEquals(BipolarState.DYSTHYMIA, keyword.predictedState)
        // A keyword report gets a fixed 0.7 whatever its own confidence, here 20, and carries no
        // selfReportConfidence.
        assertEquals(0.7, keyword.confidence, 0.0)
        assertEquals(listOf("Keyword detected: \"tired\""), keyword.reasons)
        assertEquals(ClassificationSource.KEYWORD, keyword.source)
        assertNull(keyword.selfReportConfidence)

        // With no algorithmic read the self-report still speaks.
        val insufficient = StateClassifier.classify(day(0.0, 0), baseline, ClassifierSelfReport(BipolarState.MANIA, 70, source = SelfReportSource.MANUAL))
        assertEquals(BipolarState.MANIA, insufficient.predictedState)
        assertEquals(false, insufficient.isConfirmed)
    }

    @Test
    fun missingExpectedHrvHoldsBackAManicCall() {
        val held = StateClassifier.classify(day(3.0, 20, hrvProvided = true), baseline)
        assertEquals(BipolarState.UNKNOWN, held.predictedState)
        assertEquals(0.0, held.confidence, 0.0)
        // The hold message comes first, followed by the reasons of the manic read it replaced.
        assertEquals(
            listOf("HRV missing near Mania boundary; held back", "Severe sleep deficit (<4h)", "High activity/sentiment"),
            held.reasons,
        )
        assertEquals(BipolarState.MANIA, state(day(3.0, 20, hrv = 45.0, hrvProvided = true)))
        // Without hrvProvided no HRV is expected, so its absence does not hold the call back.
        assertEquals(BipolarState.MANIA, state(day(3.0, 20)))
        // The hold applies only near the manic boundary; a depressive read with HRV expected but
        // missing goes through.
        assertEquals(BipolarState.SEVERE_DEPRESSION, state(day(11.0, 0, sentiment = -0.6, hrvProvided = true)))
    }

    @Test
    fun loneDaysFlankedByTheOppositeSpectrumAreSmoothed() {
        val dep = day(11.0, 0, sentiment = -0.6)
        val mania = day(3.0, 20)
        val series = listOf(dep, mania, dep, mania, dep).mapIndexed { i, d -> d.copy(date = "2024-03-0${i + 1}") }
        val result = StateClassifier.classifySeries(series, baseline)
        // Neighbours are read before smoothing, so every inner day is smoothed; the ends never are.
        assertEquals(
            listOf(BipolarState.SEVERE_DEPRESSION, BipolarState.EUTHYMIA, BipolarState.EUTHYMIA, BipolarState.EUTHYMIA, BipolarState.SEVERE_DEPRESSION),
            result.map { it.predictedState },
        )
        // A smoothed day takes the fallback confidence of 0.5 and stays algorithmic; its first
        // reason names the dropped state and the earlier reasons follow.
        assertEquals(0.5, result[1].confidence, 0.0)
        assertEquals(ClassificationSource.ALGORITHMIC, result[1].source)
        assertEquals("Smoothed: Mania not corroborated by neighbors", result[1].reasons.first())
        assertEquals("Severe sleep deficit (<4h)", result[1].reasons[1])

        // A self-reported day is never smoothed.
        val reported = StateClassifier.classifySeries(
            series.take(3), baseline,
            mapOf("2024-03-02" to ClassifierSelfReport(BipolarState.MANIA, 90, source = SelfReportSource.MANUAL)),
        )
        assertEquals(BipolarState.MANIA, reported[1].predictedState)

        // Self-reports count as neighbours, psychosis on the manic side.
        val calm = day(7.0, 10)
        val flanked = StateClassifier.classifySeries(
            listOf(calm.copy(date = "2024-03-01"), dep.copy(date = "2024-03-02"), calm.copy(date = "2024-03-03")), baseline,
            mapOf(
                "2024-03-01" to ClassifierSelfReport(BipolarState.PSYCHOSIS, 90, source = SelfReportSource.MANUAL),
                "2024-03-03" to ClassifierSelfReport(BipolarState.HYPOMANIA, 50, source = SelfReportSource.KEYWORD),
            ),
        )
        // The psychosis report and the keyword hypomania report both count as manic neighbours, so
        // the depressive middle day is smoothed.
        assertEquals(BipolarState.EUTHYMIA, flanked[1].predictedState)
        // An unknown neighbour breaks the flank.
        val unknownSide = StateClassifier.classifySeries(listOf(dep, mania, day(0.0, 0)), baseline)
        assertFalse(unknownSide[1].reasons.first().startsWith("Smoothed"))
    }

    @Test
    fun baselineSkipsZeroSleepAndDefaultsWithoutHistory() {
        // With no history the defaults are 7 hours, 10 posts and 0.0 sentiment.
        assertEquals(ClassifierBaseline(7.0, 10.0, 0.0), StateClassifier.calculateBaseline(emptyList()))
        val base = StateClassifier.calculateBaseline(
            listOf(day(0.0, 0, sentiment = 0.3), day(6.0, 10), day(8.0, 20, sentiment = -0.6)),
        )
        // The zero-sleep day is left out of the sleep mean only: sleep (6 + 8) / 2 = 7, posts (0 +
        // 10 + 20) / 3 = 10, sentiment (0.3 + 0 - 0.6) / 3 = -0.1.
        assertEquals(7.0, base.avgSleep, 1e-9)
        assertEquals(10.0, base.avgPosts, 1e-9)
        assertEquals(-0.1, base.avgSentiment, 1e-9)
        // When every day has zero sleep the mean is 0.0, not the 7-hour default.
        assertEquals(0.0, StateClassifier.calculateBaseline(listOf(day(0.0, 5))).avgSleep, 0.0)
    }
}
