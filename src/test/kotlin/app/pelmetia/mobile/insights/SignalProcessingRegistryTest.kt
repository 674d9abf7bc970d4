/*
 * Loads the shipped signal-processing contract from app assets under Robolectric and checks that
 * SignalProcessingRegistry.parse reads it, resolves per-source classifier postures and refuses
 * broken variants. Each test parses either the raw asset text or a JSONObject copy edited through
 * the signal and collector helpers. Those helpers return live children of that root, so their
 * edits reach the string handed to parse.
 */
package app.pelmetia.mobile.insights

import android.app.Application
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Reads the asset through the Robolectric application, so the tests see the file the app ships;
 * use closes the reader after readText.
 */
internal fun shippedContract(): String =
    RuntimeEnvironment.getApplication().assets.open("signal-processing-contract.json")
        .bufferedReader().use { it.readText() }

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignalProcessingRegistryTest {

    @Test
    fun shippedAssetDeclaresEveryTypeTheAppShowsWithItsSources() {
        val registry = SignalProcessingRegistry.parse(shippedContract())
        assertEquals(2, registry.schemaVersion)
        val moodDerived = setOf(
            "mood_selfreport_confidence_daily", "mood_note_sentiment_daily",
            "mood_note_absolutist_ratio_daily", "mood_note_length_daily",
        )
        // The declared types must equal exactly the Android-emitted set plus the four mood-derived
        // types, with none missing and none extra.
        assertEquals(SignalProcessingRegistry.ANDROID_EMITTED_DATA_TYPES + moodDerived, registry.dataTypes)
        moodDerived.forEach { assertEquals(setOf("android"), registry.requireDisposition(it).sources) }
        listOf("steps_daily", "sleep_minutes_daily", "hrv_ms_daily_avg", "spo2_daily_avg", "hr_resting_daily_avg").forEach {
            assertTrue("health_connect" in registry.requireDisposition(it).sources)
        }
        assertEquals("Steps", registry.requireDisposition("steps_daily").displayName)
        assertEquals("shadow", registry.classifierPosture("social_posts_daily", "bluesky"))
        // An undeclared source is refused rather than given the signal-wide posture.
        assertThrows(IllegalArgumentException::class.java) { registry.classifierPosture("steps_daily", "bluesky") }
        assertThrows(IllegalArgumentException::class.java) { registry.requireDisposition("unknown_daily") }
        // disposition is the lenient lookup: it gives null for an unknown type where
        // requireDisposition throws.
        assertNull(registry.disposition("unknown_daily"))
    }

    @Test
    fun optionalFieldsAndSourceOverridesAreRead() {
        val root = JSONObject(shippedContract())
        val steps = signal(root, "steps_daily")
        // An explicit JSON null for minimum must read as a null bound, and the integer 500000 must
        // read back as the Double 500000.0.
        steps.put("minimum", JSONObject.NULL).put("maximum", 500000).put("integer", true)
            .put("sources", JSONArray().put("health_connect").put("oura"))
            .put("classifierPostureBySource", JSONObject().put("oura", "shadow"))
        // An unevaluatedReason is accepted here alongside localProcessing "display";
        // eachRuleRefusesAContract refuses the same reason on this signal when it is added alone.
        signal(root, "mood_note_length_daily").put("localProcessing", "display").put("unevaluatedReason", "Not yet studied")
        val registry = SignalProcessingRegistry.parse(root.toString())
        val disposition = registry.requireDisposition("steps_daily")
        assertNull(disposition.minimum)
        assertEquals(500000.0, disposition.maximum!!, 0.0)
        assertTrue(disposition.integer)
        assertEquals("shadow", registry.classifierPosture("steps_daily", "oura"))
        // health_connect has no override, so it falls back to the signal-wide posture, here
        // "descriptive".
        assertEquals("descriptive", registry.classifierPosture("steps_daily", "health_connect"))
        assertEquals("Not yet studied", registry.requireDisposition("mood_note_length_daily").unevaluatedReason)
    }

    @Test
    fun eachRuleRefusesAContract() {
        // Every case edits a fresh copy of the shipped contract, so each one breaks a single rule
        // and no change leaks into the next case.
        val cases: Map<String, (JSONObject) -> Unit> = mapOf(
            "schema 1" to { it.put("schemaVersion", 1) },
            "schema 3" to { it.put("schemaVersion", 3) },
            "missing field" to { signal(it, "steps_daily").remove("unit") },
            "duplicate type" to { it.getJSONArray("signals").put(JSONObject(signal(it, "steps_daily").toString())) },
            "collector missing a type" to { collector(it).remove(0) },
            "collector extra type" to { collector(it).put("mood_note_length_daily") },
            "emitted type undeclared" to { root ->
                val signals = root.getJSONArray("signals")
                // first throws if the asset ever drops spo2_daily_avg, so the test fails instead
                // of silently skipping this case.
                val index = (0 until signals.length()).first { signals.getJSONObject(it).getString("dataType") == "spo2_daily_avg" }
                // JSONArray.remove shifts later entries down, so the removal uses the index found
                // just above.
                signals.remove(index)
            },
            "emitted type with short backfill" to { signal(it, "steps_daily").put("backfill", "provider_recent_history_only") },
            "no source" to { signal(it, "mood_note_length_daily").put("sources", JSONArray()) },
            "retention" to { signal(it, "mood_note_length_daily").put("retention", "forever") },
            "backfill" to { signal(it, "mood_note_length_daily").put("backfill", "everything") },
            "erase scope" to { signal(it, "mood_note_length_daily").put("eraseScope", "account") },
            "local processing" to { signal(it, "mood_note_length_daily").put("localProcessing", "classify") },
            "classifier posture" to { signal(it, "mood_note_length_daily").put("classifierPosture", "primary") },
            "override for undeclared source" to {
                signal(it, "mood_note_length_daily").put("classifierPostureBySource", JSONObject().put("bluesky", "shadow"))
            },
            "invalid override posture" to {
                signal(it, "mood_note_length_daily").put("classifierPostureBySource", JSONObject().put("android", "primary"))
            },
            "unevaluated association" to { signal(it, "mood_note_length_daily").put("unevaluatedReason", "Not yet studied") },
            "unevaluated ground truth" to { signal(it, "mood_selfreport").put("unevaluatedReason", "Not yet studied") },
        )
        cases.forEach { (name, mutate) ->
            val root = JSONObject(shippedContract())
            mutate(root)
            try {
                SignalProcessingRegistry.parse(root.toString())
                // fail throws AssertionError, an Error rather than an Exception, so the catch
                // below does not swallow it and an accepted contract still fails the test.
                fail("accepted: $name")
            } catch (expected: Exception) {
                // IllegalArgumentException from require, JSONException for a missing field.
            }
        }
    }

    /**
     * Returns the live android emission list inside root, so put and remove calls change the
     * contract under test.
     */
    private fun collector(root: JSONObject): JSONArray =
        root.getJSONObject("collectorEmissionSets").getJSONArray("android")

    private fun signal(root: JSONObject, dataType: String): JSONObject {
        val signals = root.getJSONArray("signals")
        // Reads each signal object by index and returns the first with a matching dataType; first
        // throws NoSuchElementException when none matches. The object returned is the one held in
        // root, so edits to it change the contract itself.
        return (0 until signals.length()).map { signals.getJSONObject(it) }.first { it.getString("dataType") == dataType }
    }
}
