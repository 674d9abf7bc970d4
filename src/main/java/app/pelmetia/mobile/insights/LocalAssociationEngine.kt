/*
 * Turns daily mood entries and numeric signal observations into descriptive statistics:
 * standardized differences between each non-euthymic mood group and euthymic days, plus rank
 * correlations between pairs of signals. Mood entries are first reduced to one newest entry per
 * date. Observations are then filtered by the registry, grouped into one date-sorted series per
 * signal, and paired with mood at several day lags. The p-values from all contrasts are adjusted
 * together, and any contrast without enough data is reported with a reason rather than dropped
 * silently.
 */
package app.pelmetia.mobile.insights

import app.pelmetia.mobile.data.HealthDailyEntity
import app.pelmetia.mobile.data.MoodEntryEntity
import java.lang.Math.rint
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object LocalAssociationEngine {
  /**
   * Offsets in days: a signal on day D is paired with the mood recorded on D plus the lag.
   */
  private val lags = listOf(0, 1, 3, 7)
  /**
   * Every contrast uses the euthymic group as its reference, so each signal and lag yields up to
   * four results.
   */
  private val contrasts = listOf(
    MoodAssociationContrast.ELEVATED_VS_EUTHYMIC to MoodGroup.ELEVATED,
    MoodAssociationContrast.DEPRESSED_VS_EUTHYMIC to MoodGroup.DEPRESSED,
    MoodAssociationContrast.MIXED_VS_EUTHYMIC to MoodGroup.MIXED,
    MoodAssociationContrast.PSYCHOSIS_VS_EUTHYMIC to MoodGroup.PSYCHOSIS,
  )

  /**
   * Inactive and deleted entries are removed before picking, so they never win a date; on equal
   * updatedAt, maxBy keeps the earliest entry in list order.
   */
  fun newestMoodByDate(entries: List<MoodEntryEntity>): Map<String, MoodEntryEntity> =
    entries.asSequence()
      .filter { it.active && !it.deleted }
      .groupBy { it.date }
      .mapValues { (_, entries) -> entries.maxBy { it.updatedAt } }

  /**
   * Local entries come first in the concatenation, so a local entry wins a tie in updatedAt;
   * otherwise the newer entry wins, whichever side it comes from.
   */
  fun authoritativeMoodByDate(
    local: List<MoodEntryEntity>,
    server: List<MoodEntryEntity>,
  ): Map<String, MoodEntryEntity> = newestMoodByDate(local + server)

  fun analyze(
    moodEntries: List<MoodEntryEntity>,
    observations: List<NumericSignalObservation>,
    registry: SignalProcessingRegistry,
  ): DescriptiveAssociationResults {
    val moodByDate = newestMoodByDate(moodEntries)
    val series = observations
      .asSequence()
      .filter { !it.value.isNaN() && !it.value.isInfinite() }
      .onEach { registry.requireDisposition(it.dataType) }
      .filter {
        val disposition = registry.requireDisposition(it.dataType)
        disposition.localProcessing == "association" && disposition.valueKind == "scalar"
      }
      .groupBy { it.signalKey() }
      .mapValues { (_, values) -> values.associateBy(NumericSignalObservation::date).values.sortedBy { it.date } }

    val associations = mutableListOf<MoodSignalAssociation>()
    val insufficient = mutableListOf<InsufficientAssociationData>()
    series.values.forEach { days ->
      val signal = days.first()
      lags.forEach { lag ->
      // Pair each signal day with the mood group recorded `lag` days later.
      val paired = days.mapNotNull { day ->
        shiftLocalDate(day.date, lag)?.let(moodByDate::get)?.state?.moodGroup()?.let { it to day.value }
      }
      val grouped = paired.groupBy({ it.first }, { it.second })
      contrasts.forEach { (contrast, group) ->
        val reference = grouped[MoodGroup.EUTHYMIC].orEmpty()
        val comparison = grouped[group].orEmpty()
        // Returning from the forEach label only skips this contrast; the remaining contrasts and
        // lags are still evaluated.
        if (reference.size < MIN_MOOD_DAYS_PER_GROUP || comparison.size < MIN_MOOD_DAYS_PER_GROUP) {
          insufficient += InsufficientAssociationData(
            signal.dataType,
            signal.sourceType,
            signal.sourceInstanceKey,
            lag,
            contrast,
            "insufficient_samples",
            "At least five ${group.wireValue} and five euthymic paired days are required.",
          )
          return@forEach
        }
        // Both groups have at least five values here, so the pooled-variance denominator inside
        // effectSize is at least 8.
        val stats = effectSize(reference, comparison)
        if (stats == null) {
          insufficient += InsufficientAssociationData(
            signal.dataType,
            signal.sourceType,
            signal.sourceInstanceKey,
            lag,
            contrast,
            "insufficient_variation",
            "The compared groups are constant at different values, so a standardized effect is undefined.",
          )
          return@forEach
        }
        val totalDays = reference.size + comparison.size
        // Coverage divides by every mood date in the two groups, regardless of lag or signal; for
        // example, 12 paired days over 20 such dates gives 0.6.
        val groupMoodDays = moodByDate.values.count { it.state.moodGroup() in setOf(MoodGroup.EUTHYMIC, group) }
        associations += MoodSignalAssociation(
          dataType = signal.dataType,
          sourceType = signal.sourceType,
          sourceInstanceKey = signal.sourceInstanceKey,
          lagDays = lag,
          contrast = contrast,
          pairedDays = totalDays,
          referenceDays = reference.size,
          comparisonDays = comparison.size,
          coverage = round4(totalDays.toDouble() / max(groupMoodDays, 1)),
          effectSize = stats.effect,
          confidenceInterval = stats.lower..stats.upper,
          pValue = stats.pValue,
          adjustedPValue = stats.pValue,
        )
      }
      }
    }
    val correctedAssociations = adjustBenjaminiHochberg(associations).sortedWith(
      compareBy(
        { it.dataType },
        { it.sourceType },
        { it.sourceInstanceKey.orEmpty() },
        { it.contrast.wireValue },
        { it.lagDays },
      ),
    )
    return DescriptiveAssociationResults(
      correctedAssociations,
      calculateSignalPairs(series.values.toList()),
      insufficient,
    )
  }

  fun healthObservations(rows: List<HealthDailyEntity>, sourceInstanceKey: String = "this_android_device"): List<NumericSignalObservation> =
    rows.map { NumericSignalObservation(it.date, it.dataType, it.value, it.unit, "health_connect", sourceInstanceKey) }

  fun moodConfidenceObservations(rows: List<MoodEntryEntity>, sourceInstanceKey: String = "this_android_device"): List<NumericSignalObservation> =
    newestMoodByDate(rows).values.map {
      // Confidence is clamped before scaling, so 85 becomes 0.85 and 140 becomes 1.0.
      NumericSignalObservation(it.date, "mood_selfreport_confidence_daily", it.confidence.coerceIn(0, 100) / 100.0, "ratio", "android", sourceInstanceKey)
    }

  fun moodNoteObservations(rows: List<MoodEntryEntity>, sourceInstanceKey: String = "this_android_device"): List<NumericSignalObservation> =
    newestMoodByDate(rows).values.flatMap { entry ->
      val note = entry.note?.takeIf { it.isNotEmpty() } ?: return@flatMap emptyList()
      listOf(
        NumericSignalObservation(entry.date, "mood_note_sentiment_daily", MoodNoteFeatures.sentiment(note), "score", "android", sourceInstanceKey),
        NumericSignalObservation(entry.date, "mood_note_absolutist_ratio_daily", MoodNoteFeatures.absolutistRatio(note), "ratio", "android", sourceInstanceKey),
        NumericSignalObservation(entry.date, "mood_note_length_daily", note.length.coerceAtMost(500).toDouble(), "characters", "android", sourceInstanceKey),
      )
    }

  fun mergeLocalFirst(
    local: List<NumericSignalObservation>,
    server: List<NumericSignalObservation>,
    localSourceInstanceKey: String,
  ): List<NumericSignalObservation> {
    // A server row is dropped only when it is Health Connect data from this device and matches a
    // local row on both date and data type; all other server rows are kept, even if they repeat
    // local ones.
    val nonDuplicatedServer = server.filterNot { remote ->
      remote.sourceType == "health_connect" &&
        remote.sourceInstanceKey == localSourceInstanceKey &&
        local.any { it.date == remote.date && it.dataType == remote.dataType }
    }
    return local + nonDuplicatedServer
  }

  private fun calculateSignalPairs(buckets: List<List<NumericSignalObservation>>): List<SignalPairAssociation> {
    val pairs = mutableListOf<SignalPairAssociation>()
    // Each unordered pair of series is visited once, in the order of the series map's values.
    for (leftIndex in buckets.indices) for (rightIndex in leftIndex + 1 until buckets.size) {
      val left = buckets[leftIndex]
      val right = buckets[rightIndex]
      val byDate = right.associate { it.date to it.value }
      val joined = left.mapNotNull { day -> byDate[day.date]?.let { day.value to it } }
      // Pairs with fewer than 14 shared dates are omitted entirely rather than reported as
      // insufficient.
      if (joined.size < MIN_SIGNAL_PAIR_DAYS) continue
      pairs += SignalPairAssociation(
        left.first().dataType,
        right.first().dataType,
        left.first().sourceType,
        right.first().sourceType,
        left.first().sourceInstanceKey,
        right.first().sourceInstanceKey,
        joined.size,
        spearmanCorrelation(joined.map { it.first }, joined.map { it.second }),
      )
    }
    return pairs
  }

  internal fun spearmanCorrelation(left: List<Double>, right: List<Double>): Double {
    // Mismatched or empty inputs give 0.0 instead of an error.
    if (left.size != right.size || left.isEmpty()) return 0.0
    return pearson(ranks(left), ranks(right))
  }

  // 1-based ranks; tied values share the average of their positions.
  private fun ranks(values: List<Double>): List<Double> {
    val sorted = values.withIndex().sortedWith(compareBy({ it.value }, { it.index }))
    val ranks = MutableList(values.size) { 0.0 }
    var start = 0
    while (start < sorted.size) {
      var end = start + 1
      // Extends the run over every sorted element equal to the run's first value, so the run
      // covers a full block of ties.
      while (end < sorted.size && sorted[end].value == sorted[start].value) end++
      val rank = (start + 1 + end).toDouble() / 2
      for (index in start until end) ranks[sorted[index].index] = rank
      start = end
    }
    return ranks
  }

  private fun pearson(left: List<Double>, right: List<Double>): Double {
    val leftMean = left.average()
    val rightMean = right.average()
    var covariance = 0.0
    var leftVariance = 0.0
    var rightVariance = 0.0
    for (index in left.indices) {
      val leftDiff = left[index] - leftMean
      val rightDiff = right[index] - rightMean
      covariance += leftDiff * rightDiff
      leftVariance += leftDiff * leftDiff
      rightVariance += rightDiff * rightDiff
    }
    // A constant side has no defined correlation; 0.0 is returned for it.
    if (leftVariance == 0.0 || rightVariance == 0.0) return 0.0
    return round4(covariance / sqrt(leftVariance * rightVariance))
  }

  private data class EffectStats(
    val effect: Double,
    val lower: Double,
    val upper: Double,
    val pValue: Double,
  )

  private fun effectSize(reference: List<Double>, comparison: List<Double>): EffectStats? {
    /**
     * Pools the two sample variances weighted by their degrees of freedom.
     */
    val poolVariance = ((reference.size - 1) * sampleVariance(reference) + (comparison.size - 1) * sampleVariance(comparison)) /
      (reference.size + comparison.size - 2)
    val poolStd = sqrt(poolVariance)
    val meanDifference = comparison.average() - reference.average()
    /**
     * When both groups are constant and equal, the result is a zero effect with p = 1. When they
     * are constant but differ, the result is null, and the caller reports insufficient variation.
     */
    if (poolStd <= ZERO_VARIANCE_EPSILON) {
      return if (abs(meanDifference) <= ZERO_VARIANCE_EPSILON) {
        EffectStats(0.0, 0.0, 0.0, 1.0)
      } else {
        null
      }
    }
    val effect = meanDifference / poolStd
    /**
     * With 5 and 5 days and an effect of 1, the standard error is sqrt(10/25 + 1/16), about 0.68,
     * so z is about 1.47 and the interval is roughly -0.33 to 2.33.
     */
    val standardError = sqrt(
      (reference.size + comparison.size).toDouble() / (reference.size * comparison.size) +
        effect * effect / (2 * (reference.size + comparison.size - 2)),
    )
    val z = if (standardError == 0.0) 0.0 else abs(effect / standardError)
    /**
     * Two-sided p-value; the clamp keeps approximation error inside 0 to 1.
     */
    val p = (2 * (1 - normalCdf(z))).coerceIn(0.0, 1.0)
    val margin = standardError * 1.96
    return EffectStats(round4(effect), round4(effect - margin), round4(effect + margin), round4(p))
  }

  private fun sampleVariance(values: List<Double>): Double {
    if (values.size < 2) return 0.0
    val mean = values.average()
    return values.sumOf { (it - mean) * (it - mean) } / (values.size - 1)
  }

  // Standard normal CDF through a polynomial approximation of erf.
  private fun normalCdf(value: Double): Double {
    // Evaluates the approximation on |value| and restores the sign afterwards, using the symmetry
    // of the normal distribution.
    val sign = if (value < 0) -1.0 else 1.0
    val x = abs(value) / sqrt(2.0)
    val t = 1.0 / (1.0 + 0.3275911 * x)
    val y =
      1.0 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t - 0.284496736) * t + 0.254829592) * t * exp(-x * x)
    return 0.5 * (1.0 + sign * y)
  }

  private fun adjustBenjaminiHochberg(results: List<MoodSignalAssociation>): List<MoodSignalAssociation> {
    if (results.isEmpty()) return emptyList()
    // Index positions are sorted by p-value, so position + 1 is the rank used in the adjustment.
    val ordered = results.indices.sortedBy { results[it].pValue }
    val adjusted = MutableList(results.size) { 1.0 }
    var running = 1.0
    // Walking from the largest p downward with a running minimum keeps the adjusted values
    // monotone and capped at 1. For sorted p of 0.01, 0.02, 0.03 and 0.5 with m = 4, this gives
    // 0.04, 0.04, 0.04 and 0.5.
    for (position in ordered.indices.reversed()) {
      val index = ordered[position]
      val candidate = results[index].pValue * results.size / (position + 1)
      running = min(running, candidate)
      adjusted[index] = round4(running)
    }
    return results.mapIndexed { index, result -> result.copy(adjustedPValue = adjusted[index]) }
  }

  private fun shiftLocalDate(date: String, days: Int): String? =
    runCatching { LocalDate.parse(date).plusDays(days.toLong()).toString() }.getOrNull()

  private fun NumericSignalObservation.signalKey() =
    SignalKey(dataType, sourceType, sourceInstanceKey)

  /**
   * A null or unlisted state maps to null, which excludes that mood day from every contrast.
   */
  private fun String?.moodGroup(): MoodGroup? = when (this) {
    "Severe Depression", "Moderate Depression", "Dysthymia" -> MoodGroup.DEPRESSED
    "Psychosis" -> MoodGroup.PSYCHOSIS
    "Hypomania", "Mania" -> MoodGroup.ELEVATED
    "Euthymia" -> MoodGroup.EUTHYMIC
    "Mixed Episode" -> MoodGroup.MIXED
    else -> null
  }

  /**
   * rint rounds to the nearest integer and sends exact halves to the even neighbor before the
   * value is scaled back to four decimals.
   */
  private fun round4(value: Double): Double = rint(value * 10000) / 10000

  private enum class MoodGroup(val wireValue: String) {
    EUTHYMIC("euthymic"),
    ELEVATED("elevated"),
    DEPRESSED("depressed"),
    MIXED("mixed"),
    PSYCHOSIS("psychosis"),
  }

  /**
   * Observations that share all three fields form one series, so one data type from two sources
   * stays separate.
   */
  private data class SignalKey(
    val dataType: String,
    val sourceType: String,
    val sourceInstanceKey: String?,
  )

  private const val MIN_MOOD_DAYS_PER_GROUP = 5
  private const val MIN_SIGNAL_PAIR_DAYS = 14
  private const val ZERO_VARIANCE_EPSILON = 1e-12
}
