/*
 * Turns a JSON document into a fixed lookup of processing rules per signal type, and rejects any
 * document that breaks its expectations. parse reads each entry of the "signals" array into a
 * SignalDisposition, checks it with validate, then indexes the results by dataType. It then
 * compares the document's android emission list with the companion set and requires every type in
 * that set to use incremental full-history backfill. Lookups go through disposition,
 * requireDisposition and classifierPosture, which tries a per-source override before the
 * signal-wide posture.
 */
package app.pelmetia.mobile.insights

import org.json.JSONObject

/**
 * An absent key and an explicit JSON null both give null instead of the exception getDouble would
 * throw, so minimum and maximum may be left out.
 */
private fun JSONObject.optDoubleOrNull(name: String): Double? = if (has(name) && !isNull(name)) getDouble(name) else null
private fun JSONObject.optStringOrNull(name: String): String? = if (has(name) && !isNull(name)) getString(name) else null

/**
 * Registry of per-signal processing dispositions. Loading is strict: an
 * unsupported schema, missing metadata, or drift from the canonical Android
 * collector set fails parsing instead of silently broadening collection.
 */
class SignalProcessingRegistry private constructor(
    val schemaVersion: Int,
    private val dispositions: Map<String, SignalDisposition>
) {
    /**
     * Returns null for an unknown type; requireDisposition is the throwing form.
     */
    fun disposition(dataType: String): SignalDisposition? = dispositions[dataType]

    fun requireDisposition(dataType: String): SignalDisposition =
        requireNotNull(disposition(dataType)) { "No processing disposition for $dataType" }

    /**
     * Example: with sources {"a", "b"}, override {"b": "shadow"} and posture "production", source
     * "b" gives "shadow", "a" gives "production", and "c" fails the require with
     * IllegalArgumentException.
     */
    fun classifierPosture(dataType: String, sourceType: String): String {
        val disposition = requireDisposition(dataType)
        require(sourceType in disposition.sources) {
            "$sourceType is not a declared source for $dataType"
        }
        return disposition.classifierPostureBySource[sourceType] ?: disposition.classifierPosture
    }

    val dataTypes: Set<String> get() = dispositions.keys

    companion object {
        /**
         * parse compares the document's list with this set by set equality, so order and repeats
         * there do not matter, but any extra or missing type fails.
         */
        val ANDROID_EMITTED_DATA_TYPES: Set<String> = setOf(
            "mood_selfreport",
            "steps_daily",
            "sleep_minutes_daily",
            "hrv_ms_daily_avg",
            "spo2_daily_avg",
            "hr_resting_daily_avg",
            "social_posts_daily",
            "social_sentiment_daily_avg",
            "social_sentiment_stdev_daily"
        )

        fun parse(json: String): SignalProcessingRegistry {
            val root = JSONObject(json)
            val version = root.getInt("schemaVersion")
            // Any version other than 2 throws before the signals are read.
            require(version == 2) { "Unsupported signal-processing schema $version" }
            val array = root.getJSONArray("signals")
            val parsed = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val sourceArray = item.getJSONArray("sources")
                // toSet merges repeated source names; an empty array passes here but validate
                // rejects it.
                val sources = (0 until sourceArray.length()).map { i -> sourceArray.getString(i) }.toSet()
                val disposition = SignalDisposition(
                    dataType = item.getString("dataType"),
                    displayName = item.getString("displayName"),
                    sources = sources,
                    valueKind = item.getString("valueKind"),
                    unit = item.getString("unit"),
                    minimum = item.optDoubleOrNull("minimum"),
                    maximum = item.optDoubleOrNull("maximum"),
                    integer = item.optBoolean("integer", false),
                    consentTier = item.getString("consentTier"),
                    retention = item.getString("retention"),
                    backfill = item.getString("backfill"),
                    localProcessing = item.getString("localProcessing"),
                    cloudSync = item.getString("cloudSync"),
                    serverProcessing = item.getString("serverProcessing"),
                    classifierPosture = item.getString("classifierPosture"),
                    classifierPostureBySource = item.optJSONObject("classifierPostureBySource")?.let { postures ->
                        postures.keys().asSequence().associateWith { key -> postures.getString(key) }
                    } ?: emptyMap(),
                    eraseScope = item.getString("eraseScope"),
                    unevaluatedReason = item.optStringOrNull("unevaluatedReason")
                )
                // The first invalid entry throws and aborts the whole parse, so no partial
                // registry is returned.
                validate(disposition)
                disposition
            }
            val map = parsed.associateBy { it.dataType }
            // associateBy keeps only the last entry per key, so a smaller map means a repeated
            // dataType: three entries, two sharing a type, give size 2 against 3.
            require(map.size == parsed.size) { "Duplicate signal data type" }
            // Built before the collector checks so that requireDisposition can be used below.
            val registry = SignalProcessingRegistry(version, map)
            val collectorArray = root.getJSONObject("collectorEmissionSets").getJSONArray("android")
            val collector = (0 until collectorArray.length()).map { i -> collectorArray.getString(i) }.toSet()
            require(collector == ANDROID_EMITTED_DATA_TYPES) {
                "Android emitted types drifted from the canonical collector set"
            }
            // Each canonical type must have an entry, or requireDisposition throws, and must use
            // "all_available_incremental"; the other two accepted backfill values are open only to
            // types outside this set.
            ANDROID_EMITTED_DATA_TYPES.forEach {
                require(registry.requireDisposition(it).backfill == "all_available_incremental") {
                    "$it must retain all provider-available history"
                }
            }
            return registry
        }

        private fun validate(signal: SignalDisposition) {
            require(signal.sources.isNotEmpty()) { "${signal.dataType} has no source" }
            require(signal.retention == "until_source_erasure") {
                "Unexpected retention for ${signal.dataType}"
            }
            require(signal.backfill in setOf(
                "all_available_incremental", "provider_recent_history_only", "system_available_history"
            )) { "Unexpected backfill for ${signal.dataType}" }
            require(signal.eraseScope == "source") { "Unexpected erase scope for ${signal.dataType}" }
            // These two checks carry no message, so a failure reports the default "Failed
            // requirement." text.
            require(signal.localProcessing in setOf("association", "ground_truth", "display", "none"))
            require(signal.classifierPosture in setOf("production", "shadow", "descriptive", "prohibited"))
            // Override keys must be declared sources, so classifierPosture never holds an override
            // for a source it would reject.
            require(signal.classifierPostureBySource.keys.all { it in signal.sources }) {
                "Classifier posture override names an unsupported source for ${signal.dataType}"
            }
            require(signal.classifierPostureBySource.values.all {
                it in setOf("production", "shadow", "descriptive", "prohibited")
            }) { "Invalid source-specific classifier posture for ${signal.dataType}" }
            // Only signals used for association or ground_truth are barred from carrying an
            // unevaluatedReason.
            if (signal.localProcessing in setOf("association", "ground_truth")) {
                require(signal.unevaluatedReason == null) {
                    "Association signal cannot be marked unevaluated"
                }
            }
        }
    }
}
