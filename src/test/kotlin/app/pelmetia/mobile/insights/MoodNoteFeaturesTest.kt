/*
 * Checks MoodNoteFeatures text scoring through exact expected values: sentiment for plain,
 * cancelling, lexicon-free, repeated, negated and link-bearing text, and the share of absolutist
 * tokens. Every assertion uses a tolerance of 0.0, so the functions must return these
 * already-rounded numbers exactly.
 */
package app.pelmetia.mobile.insights

import org.junit.Assert.assertEquals
import org.junit.Test

class MoodNoteFeaturesTest {
    private fun sentiment(text: String) = MoodNoteFeatures.sentiment(text)

    @Test
    fun sentimentSumsLexiconWeightsAndSquashesThem() {
        assertEquals(0.6124, sentiment("Good"), 0.0)
        assertEquals(-0.4588, sentiment("so sad today"), 0.0)
        assertEquals(0.0, sentiment("good but bad"), 0.0)
        assertEquals(0.0, sentiment("the weather, 42"), 0.0)
        assertEquals(0.997, sentiment("superb ".repeat(10)), 0.0)
        // Digits separate tokens.
        assertEquals(0.6124, sentiment("good2day"), 0.0)
    }

    @Test
    fun negatorsWithinThreeTokensFlipAndDampen() {
        assertEquals(-0.4973, sentiment("not good"), 0.0)
        assertEquals(-0.4973, sentiment("not very very good"), 0.0)
        // With a fourth token between them the negator no longer reaches "good", which gives back
        // the plain positive score.
        assertEquals(0.6124, sentiment("not very very very good"), 0.0)
        assertEquals(-0.4973, sentiment("I don't love it"), 0.0)
        assertEquals(-0.4973, sentiment("I dont love it"), 0.0)
    }

    @Test
    fun urlsAndHandlesAreNotWords() {
        assertEquals(0.6124, sentiment("https://bad.example/awful great"), 0.0)
        assertEquals(-0.4588, sentiment("@happy.person sad"), 0.0)
    }

    @Test
    fun absolutistRatioIsTheShareOfAbsolutistTokens() {
        // Eight tokens, two of them "never" regardless of case: 2 / 8 = 0.25.
        assertEquals(0.25, MoodNoteFeatures.absolutistRatio("Never say never to a good dog today"), 0.0)
        // Seven tokens, with "always" and "everything" absolutist: 2 / 7 rounded to four places is
        // 0.2857.
        assertEquals(0.2857, MoodNoteFeatures.absolutistRatio("I always feel like everything is wrong"), 0.0)
        assertEquals(0.0, MoodNoteFeatures.absolutistRatio(""), 0.0)
        // Text with no word tokens gives 0.0 rather than dividing by zero.
        assertEquals(0.0, MoodNoteFeatures.absolutistRatio("123 !!!"), 0.0)
    }
}
