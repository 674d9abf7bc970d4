/*
 * Sorts one day of sleep, posting, step and sentiment figures into a bipolar mood state using
 * fixed threshold rules measured against a baseline, then smooths a series of such results.
 * classify first records which signals are present, then returns UNKNOWN when both sleep and posts
 * are zero; otherwise it takes the first matching rule, checking from mixed episode down to
 * dysthymia. A self-report then replaces that result, and otherwise expected-but-missing HRV can
 * turn a manic-spectrum call into UNKNOWN. calculateBaseline supplies the averages classify
 * compares against, and classifySeries runs classify per day before a three-day smoothing pass;
 * nothing is kept between calls.
 */
package app.pelmetia.mobile.insights

/**
 * Deterministic, algorithmic mood-state classifier — NO model, NO network.
 *  - missing HRV near a manic band holds UNKNOWN rather than routing;
 *  - DataCompleteness is a first-class output;
 *  - manual/keyword self-report OVERRIDES the algorithm and is never
 *    destroyed by it.
 */
object StateClassifier {

  fun classify(
    day: ClassifierDay,
    baseline: ClassifierBaseline,
    selfReported: ClassifierSelfReport? = null,
  ): StateClassification {
    // Sentiment counts as present when it is non-zero or a stdev exists, so a day with sentiment
    // exactly 0.0 and no stdev is marked as missing sentiment.
    val completeness = DataCompleteness(
      sleep = day.sleepHours > 0,
      activity = day.posts > 0 || day.steps > 0,
      sentiment = day.sentiment != 0.0 || day.sentimentStdev != null,
      hrv = day.avgHrv != null,
    )

    // Insufficient for any algorithmic read — but a self-report still speaks.
    if (day.sleepHours == 0.0 && day.posts == 0) {
      // No rule has run yet, so the self-report is built with a null algorithmic state and has
      // nothing to be confirmed against.
      if (selfReported != null) {
        classifySelfReport(day, selfReported, completeness, null)?.let { return it }
      }
      return StateClassification(
        date = day.date,
        predictedState = BipolarState.UNKNOWN,
        confidence = 0.0,
        reasons = listOf("Insufficient data"),
        source = ClassificationSource.ALGORITHMIC,
        dataCompleteness = completeness,
      )
    }

    var predictedState = BipolarState.EUTHYMIA
    var confidence = 0.5
    val reasons = mutableListOf<String>()
    // A zero baseline is divided as 1.0 to avoid dividing by zero. With 15 posts against a
    // baseline of 10, the ratio is 1.5, which fails the strict "> 1.5" high-activity test but
    // passes "> 1.2".
    val activityRatio = day.posts.toDouble() / (if (baseline.avgPosts == 0.0) 1.0 else baseline.avgPosts)
    val volatility = day.sentimentStdev ?: 0.0

    // The first true branch wins, so order matters: mixed must precede mania because its
    // conditions are a stricter form of mania's. For example, 3h sleep, ratio 2.0 and volatility
    // 0.5 gives MIXED_EPISODE at 0.85, not MANIA. The sleep-deficit branches require sleepHours >
    // 0, so absent sleep never reads as a deficit.
    when {
      // Mixed: severe sleep PLUS high activity PLUS volatility.
      day.sleepHours > 0 && day.sleepHours < 4.0 &&
        activityRatio > 1.5 && volatility > 0.4 -> {
        predictedState = BipolarState.MIXED_EPISODE
        confidence = 0.85
        reasons += listOf("Severe sleep deficit (<4h)", "High activity", "High sentiment volatility")
      }
      // Mania: <4h sleep AND high activity OR high sentiment.
      day.sleepHours > 0 && day.sleepHours < 4.0 &&
        (activityRatio > 1.5 || day.sentiment > 0.4) -> {
        predictedState = BipolarState.MANIA
        confidence = 0.9
        reasons += listOf("Severe sleep deficit (<4h)", "High activity/sentiment")
      }
      // Hypomania: moderate sleep (<6h) AND moderately elevated signals.
      day.sleepHours > 0 && day.sleepHours < 6.0 &&
        (activityRatio > 1.2 || day.sentiment > 0.2) -> {
        predictedState = BipolarState.HYPOMANIA
        confidence = 0.7
        reasons += listOf("Moderate sleep deficit (<6h)", "Elevated activity")
      }
      // Severe depression: very low sentiment AND hypersomnia or near-zero activity.
      (day.sleepHours > 10.0 || activityRatio < 0.1) && day.sentiment < -0.5 -> {
        predictedState = BipolarState.SEVERE_DEPRESSION
        confidence = 0.85
        reasons += listOf("Very low sentiment (<-0.5)", "Hypersomnia or near-zero activity")
      }
      // Moderate depression: low sentiment AND depressed activity OR sleep.
      (day.sleepHours > 10.0 || activityRatio < 0.3) &&
        day.sentiment < -0.3 -> {
        predictedState = BipolarState.MODERATE_DEPRESSION
        confidence = 0.75
        reasons += listOf("Low sentiment", "Depressed activity or sleep")
      }
      // Dysthymia: mild sadness + low energy.
      (activityRatio < 0.6 || day.sentiment < -0.1) && day.sleepHours > 8.0 -> {
        predictedState = BipolarState.DYSTHYMIA
        confidence = 0.6
        reasons += "Lowered activity/sentiment"
      }
      else -> {}
    }

    // Manual / keyword self-report governs.
    if (selfReported != null) {
      // The self-report result replaces the algorithmic one entirely, and the HRV hold-back below
      // is skipped; the algorithm's state only decides isConfirmed.
      return classifySelfReport(day, selfReported, completeness, predictedState)
    }

    // HRV was expected but is missing, and the algorithm wants a manic call
    // this close to the boundary: hold back (UNKNOWN, confidence 0).
    if (day.hrvProvided && day.avgHrv == null &&
      predictedState in setOf(BipolarState.MANIA, BipolarState.MIXED_EPISODE, BipolarState.HYPOMANIA) &&
      isWithinManicBoundary(day, baseline)
    ) {
      return StateClassification(
        date = day.date,
        predictedState = BipolarState.UNKNOWN,
        confidence = 0.0,
        reasons = listOf("HRV missing near ${predictedState.wireName} boundary; held back") + reasons,
        source = ClassificationSource.ALGORITHMIC,
        dataCompleteness = completeness,
      )
    }

    return StateClassification(
      date = day.date,
      predictedState = predictedState,
      confidence = confidence,
      reasons = reasons,
      source = ClassificationSource.ALGORITHMIC,
      dataCompleteness = completeness,
    )
  }

  /**
   * Sleep is averaged only over nights with sleep above zero, while posts and sentiment are
   * averaged over every day. For sleeps [0, 6, 8], avgSleep is 7.0, not 4.67. An empty list gives
   * defaults of 7h sleep, 10 posts and 0 sentiment.
   */
  fun calculateBaseline(days: List<ClassifierDay>): ClassifierBaseline {
    if (days.isEmpty()) return ClassifierBaseline(avgSleep = 7.0, avgPosts = 10.0, avgSentiment = 0.0)
    val sleeps = days.map { it.sleepHours }.filter { it > 0 }
    val avgSleep = sleeps.sum() / if (sleeps.isEmpty()) 1 else sleeps.size
    val avgPosts = days.sumOf { it.posts }.toDouble() / days.size
    val avgSentiment = days.sumOf { it.sentiment } / days.size
    return ClassifierBaseline(avgSleep, avgPosts, avgSentiment)
  }

  // -------------------------------------------------------------------------
  // TEMPORAL CONSISTENCY FILTER (3-point scan: a lone day flanked on both
  // sides by the opposite spectrum is smoothed to euthymia)
  // -------------------------------------------------------------------------

  private enum class Spectrum { MANIC, DEPRESSIVE, NEUTRAL, INDETERMINATE }

  /**
   * PSYCHOSIS is grouped with the manic spectrum, so it can be smoothed or act as a manic
   * neighbour in the filter.
   */
  private fun spectrum(s: BipolarState): Spectrum = when (s) {
    BipolarState.MANIA, BipolarState.MIXED_EPISODE, BipolarState.HYPOMANIA,
    BipolarState.PSYCHOSIS,
    -> Spectrum.MANIC
    BipolarState.DYSTHYMIA, BipolarState.MODERATE_DEPRESSION, BipolarState.SEVERE_DEPRESSION ->
      Spectrum.DEPRESSIVE
    BipolarState.EUTHYMIA -> Spectrum.NEUTRAL
    BipolarState.UNKNOWN -> Spectrum.INDETERMINATE
  }

  fun classifySeries(
    days: List<ClassifierDay>,
    baseline: ClassifierBaseline,
    selfReportsByDate: Map<String, ClassifierSelfReport> = emptyMap(),
  ): List<StateClassification> {
    // Each day is classified independently, with its self-report looked up by its date string.
    val list = days.map { classify(it, baseline, selfReportsByDate[it.date]) }
    // With fewer than three days there is no day that has neighbours on both sides, so results are
    // returned unsmoothed.
    if (list.size < 3) return list
    val result = list.toMutableList()
    // The first and last days are never smoothed. Checks read the original list while writes go to
    // result, so smoothing one day does not change how its neighbour is judged. In MANIA,
    // DEPRESSION, MANIA, DEPRESSION, both middle days are smoothed.
    for (i in 1 until list.size - 1) {
      val cur = list[i]
      // Self-reported days are never smoothed, though they still count as neighbours for adjacent
      // days.
      if (cur.source == ClassificationSource.MANUAL || cur.source == ClassificationSource.KEYWORD) continue
      val curS = spectrum(cur.predictedState)
      if (curS == Spectrum.NEUTRAL || curS == Spectrum.INDETERMINATE) continue
      val oppSide = if (curS == Spectrum.MANIC) Spectrum.DEPRESSIVE else Spectrum.MANIC
      if (spectrum(list[i - 1].predictedState) == oppSide &&
        spectrum(list[i + 1].predictedState) == oppSide
      ) {
        // copy keeps date, source and completeness, and prepends the smoothing reason to the
        // original reasons.
        result[i] = cur.copy(
          predictedState = BipolarState.EUTHYMIA,
          confidence = 0.5,
          reasons = listOf("Smoothed: ${cur.predictedState.wireName} not corroborated by neighbors") + cur.reasons,
        )
      }
    }
    return result
  }

  // -------------------------------------------------------------------------
  // INTERNALS
  // -------------------------------------------------------------------------

  private fun classifySelfReport(
    day: ClassifierDay,
    report: ClassifierSelfReport,
    completeness: DataCompleteness,
    algorithmicState: BipolarState?,
  ): StateClassification = if (report.source == SelfReportSource.MANUAL) {
    // The manual confidence is a 0–100 value scaled to 0–1, so a report of 80 gives 0.8.
    // isConfirmed is true only when the algorithm reached the same state.
    StateClassification(
      date = day.date,
      predictedState = report.state,
      confidence = report.confidence / 100.0,
      reasons = listOf(report.notes?.let { "Self-reported: $it" } ?: "Self-reported by user"),
      source = ClassificationSource.MANUAL,
      selfReportConfidence = report.confidence,
      selfReportNotes = report.notes,
      isConfirmed = algorithmicState == report.state,
      dataCompleteness = completeness,
    )
  } else {
    // Any non-MANUAL source is treated as a keyword match with a fixed confidence of 0.7 and no
    // self-report confidence or notes.
    StateClassification(
      date = day.date,
      predictedState = report.state,
      confidence = 0.7,
      reasons = listOf(report.keyword?.let { "Keyword detected: \"$it\"" } ?: "Keyword detected in messages"),
      source = ClassificationSource.KEYWORD,
      isConfirmed = algorithmicState == report.state,
      dataCompleteness = completeness,
    )
  }

  // Manic thresholds widened by 10% (sleep) / narrowed by 10% (activity, sentiment).
  private fun isWithinManicBoundary(
    day: ClassifierDay,
    baseline: ClassifierBaseline,
  ): Boolean {
    val ratio = day.posts.toDouble() / (if (baseline.avgPosts == 0.0) 1.0 else baseline.avgPosts)
    // The loosened limits work out to sleep at or below 4.4h or 6.6h, activity ratio at or above
    // 1.35 or 1.08, and sentiment at or above 0.36 or 0.18; these use inclusive comparisons,
    // unlike the strict tests in classify.
    val nearManicSleep = day.sleepHours > 0 && day.sleepHours <= 4.0 * 1.1
    val nearHypomanicSleep = day.sleepHours > 0 && day.sleepHours <= 6.0 * 1.1
    val nearHighActivity = ratio >= 1.5 * 0.9
    val nearElevatedActivity = ratio >= 1.2 * 0.9
    val nearHighSentiment = day.sentiment >= 0.4 * 0.9
    val nearElevatedSentiment = day.sentiment >= 0.2 * 0.9
    return (nearManicSleep && (nearHighActivity || nearHighSentiment)) ||
      (nearHypomanicSleep && (nearElevatedActivity || nearElevatedSentiment))
  }
}
