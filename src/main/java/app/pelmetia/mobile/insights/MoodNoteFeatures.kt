/*
 * Scores free-text mood notes with two numbers: a sentiment value in [-1, 1] and the share of
 * absolutist words in [0, 1]. Both public functions run the same tokenizer, then look each token
 * up in fixed word tables, and both round to four places through the same helper. Sentiment adds
 * lexicon weights, flipping and shrinking any weight preceded by a nearby negator, then squashes
 * the sum. No state is kept between calls.
 */
package app.pelmetia.mobile.insights

import kotlin.math.floor
import kotlin.math.sqrt

object MoodNoteFeatures {
  /**
   * Keys are lowercase single words because tokens are lowercased first. Matching is exact, with
   * no stemming, so a form absent here, such as "happier", adds nothing.
   */
  private val lexicon = mapOf(
    "adore" to 3,
    "amazing" to 4,
    "appreciate" to 2,
    "appreciated" to 2,
    "awesome" to 4,
    "beautiful" to 3,
    "best" to 3,
    "better" to 2,
    "blessed" to 3,
    "blissful" to 4,
    "brilliant" to 4,
    "calm" to 2,
    "celebrate" to 3,
    "celebrated" to 3,
    "cheerful" to 3,
    "comfort" to 2,
    "comfortable" to 2,
    "confident" to 2,
    "congrats" to 2,
    "congratulations" to 3,
    "cool" to 1,
    "cute" to 2,
    "delight" to 3,
    "delighted" to 3,
    "eager" to 2,
    "ecstatic" to 4,
    "energetic" to 2,
    "energized" to 2,
    "enjoy" to 2,
    "enjoyed" to 2,
    "enjoying" to 2,
    "excellent" to 3,
    "excited" to 3,
    "exciting" to 3,
    "fabulous" to 4,
    "fantastic" to 4,
    "favorite" to 2,
    "fond" to 2,
    "friendly" to 2,
    "fun" to 3,
    "funny" to 2,
    "generous" to 2,
    "glad" to 3,
    "glorious" to 3,
    "good" to 3,
    "gorgeous" to 3,
    "grateful" to 3,
    "great" to 3,
    "happiness" to 3,
    "happy" to 3,
    "healthy" to 2,
    "helpful" to 2,
    "hilarious" to 3,
    "hope" to 2,
    "hopeful" to 2,
    "hooray" to 4,
    "impressed" to 3,
    "impressive" to 3,
    "incredible" to 4,
    "inspired" to 2,
    "inspiring" to 2,
    "interesting" to 2,
    "joy" to 3,
    "joyful" to 3,
    "kind" to 2,
    "laugh" to 2,
    "laughed" to 2,
    "laughing" to 2,
    "love" to 3,
    "loved" to 3,
    "lovely" to 3,
    "loves" to 3,
    "loving" to 3,
    "lucky" to 3,
    "magnificent" to 4,
    "marvelous" to 4,
    "motivated" to 2,
    "nice" to 3,
    "optimistic" to 2,
    "outstanding" to 4,
    "peaceful" to 2,
    "perfect" to 3,
    "pleasant" to 3,
    "pleased" to 3,
    "positive" to 2,
    "proud" to 2,
    "refreshed" to 2,
    "relaxed" to 2,
    "relieved" to 2,
    "rested" to 2,
    "satisfied" to 2,
    "smile" to 2,
    "smiling" to 2,
    "splendid" to 3,
    "strong" to 2,
    "stunning" to 4,
    "succeed" to 3,
    "success" to 2,
    "successful" to 3,
    "super" to 3,
    "superb" to 5,
    "sweet" to 2,
    "terrific" to 4,
    "thank" to 2,
    "thankful" to 2,
    "thanks" to 2,
    "thrilled" to 5,
    "triumph" to 4,
    "vibrant" to 3,
    "victory" to 3,
    "warm" to 1,
    "welcome" to 2,
    "win" to 4,
    "winner" to 4,
    "winning" to 4,
    "won" to 3,
    "wonderful" to 4,
    "wow" to 4,
    "yay" to 4,
    "yes" to 1,
    "abandoned" to -2,
    "afraid" to -2,
    "agitated" to -3,
    "agony" to -3,
    "alone" to -2,
    "anger" to -3,
    "angry" to -3,
    "annoyed" to -2,
    "annoying" to -2,
    "anxiety" to -2,
    "anxious" to -2,
    "apathetic" to -3,
    "ashamed" to -2,
    "awful" to -3,
    "bad" to -3,
    "bitter" to -2,
    "bleak" to -2,
    "broken" to -1,
    "burden" to -2,
    "crap" to -3,
    "crash" to -2,
    "cried" to -2,
    "cries" to -2,
    "cry" to -1,
    "crying" to -2,
    "damn" to -2,
    "dead" to -3,
    "depressed" to -2,
    "depressing" to -2,
    "despair" to -3,
    "desperate" to -3,
    "devastated" to -2,
    "die" to -3,
    "disappointed" to -2,
    "disappointing" to -2,
    "disaster" to -2,
    "disgust" to -3,
    "disgusting" to -3,
    "distress" to -2,
    "doom" to -2,
    "doubt" to -1,
    "drained" to -2,
    "dread" to -2,
    "dreadful" to -3,
    "dying" to -3,
    "empty" to -1,
    "exhausted" to -2,
    "exhausting" to -2,
    "fail" to -2,
    "failed" to -2,
    "failure" to -2,
    "fear" to -2,
    "fearful" to -2,
    "fired" to -2,
    "frustrated" to -2,
    "frustrating" to -2,
    "furious" to -3,
    "grief" to -2,
    "guilt" to -3,
    "guilty" to -3,
    "hate" to -3,
    "hated" to -3,
    "hates" to -3,
    "hating" to -3,
    "hell" to -4,
    "helpless" to -2,
    "hopeless" to -2,
    "horrible" to -3,
    "hurt" to -2,
    "hurts" to -2,
    "insomnia" to -2,
    "irritable" to -2,
    "irritated" to -3,
    "lonely" to -2,
    "lose" to -3,
    "losing" to -3,
    "loss" to -3,
    "lost" to -3,
    "mad" to -3,
    "miserable" to -3,
    "misery" to -2,
    "mistake" to -2,
    "mourning" to -2,
    "nervous" to -2,
    "nightmare" to -3,
    "numb" to -1,
    "overwhelmed" to -2,
    "pain" to -2,
    "painful" to -2,
    "panic" to -3,
    "pathetic" to -2,
    "pointless" to -2,
    "poor" to -2,
    "problem" to -2,
    "problems" to -2,
    "rage" to -2,
    "regret" to -2,
    "restless" to -2,
    "ruined" to -2,
    "sad" to -2,
    "sadness" to -2,
    "scared" to -2,
    "shame" to -2,
    "sick" to -2,
    "sleepless" to -2,
    "sorrow" to -2,
    "sorry" to -1,
    "stress" to -2,
    "stressed" to -2,
    "struggle" to -2,
    "struggling" to -2,
    "stuck" to -2,
    "suffer" to -2,
    "suffering" to -2,
    "suicidal" to -2,
    "terrible" to -3,
    "terrified" to -3,
    "tired" to -2,
    "trouble" to -2,
    "ugly" to -3,
    "unhappy" to -2,
    "upset" to -2,
    "useless" to -2,
    "weary" to -2,
    "weep" to -2,
    "worried" to -3,
    "worry" to -3,
    "worse" to -3,
    "worst" to -3,
    "worthless" to -2,
    "wrong" to -2,
  )

  /**
   * Each contraction is listed with and without its apostrophe because the tokenizer keeps
   * apostrophes, so "don't" and "dont" reach the lookup as different tokens.
   */
  private val negators = setOf(
    "no", "not", "never", "none", "nobody", "nothing", "neither", "nor", "cannot",
    "can't", "cant", "won't", "wont", "don't", "dont", "doesn't", "doesnt",
    "didn't", "didnt", "isn't", "isnt", "wasn't", "wasnt", "aren't", "arent",
    "ain't", "aint", "couldn't", "couldnt", "shouldn't", "shouldnt", "wouldn't",
    "wouldnt", "haven't", "havent", "hasn't", "hasnt", "without",
  )

  /**
   * "never", "nobody", "none" and "nothing" are also negators, so in sentiment they can flip a
   * nearby weight while also counting here.
   */
  private val absolutist = setOf(
    "absolutely", "all", "always", "complete", "completely", "constant",
    "constantly", "definitely", "entire", "entirely", "ever", "every", "everyone",
    "everything", "full", "must", "never", "nobody", "none", "nothing",
    "totally", "whole",
  )

  private val url = Regex("https?://\\S+")
  private val handle = Regex("@[\\w.-]+")
  /**
   * Everything but a-z and the apostrophe splits tokens, so digits, hyphens and non-ASCII letters
   * act as breaks.
   */
  private val separator = Regex("[^a-z']+")

  /**
   * Text with no lexicon words scores 0.0. Worked: "good" gives a sum of 3, then 3 / sqrt(9 + 15)
   * ≈ 0.6124.
   */
  fun sentiment(text: String): Double {
    val tokens = tokenize(text)
    var score = 0.0
    tokens.forEachIndexed { index, token ->
      val weight = lexicon[token] ?: return@forEachIndexed
      // A negator within the three preceding tokens flips and dampens the weight.
      val start = maxOf(0, index - 3)
      // The range excludes the current token and is empty at index 0, so a note's first word is
      // never negated.
      val negated = (start until index).any { tokens[it] in negators }
      // "not happy" gives 3 * -0.74 = -2.22, so the result is -2.22 / sqrt(4.9284 + 15) ≈ -0.4973.
      // "not bad" turns -3 into +2.22.
      score += if (negated) weight * -0.74 else weight.toDouble()
    }
    // Also covers sums that cancel exactly, such as "good bad" (3 - 3).
    if (score == 0.0) return 0.0
    // Squash the raw sum into [-1, 1].
    return round((score / sqrt((score * score) + 15.0)).coerceIn(-1.0, 1.0), 4)
  }

  /**
   * Counts absolutist tokens and divides by the total token count, so longer notes dilute the same
   * words.
   */
  fun absolutistRatio(text: String): Double {
    val tokens = tokenize(text)
    // Avoids dividing by zero when the note has no letters.
    if (tokens.isEmpty()) return 0.0
    return round((tokens.count { it in absolutist }.toDouble() / tokens.size).coerceIn(0.0, 1.0), 4)
  }

  /**
   * URLs are stripped before handles so an "@" inside a link goes with the link. Splitting can
   * leave empty strings at the edges, and the filter drops them.
   */
  private fun tokenize(text: String): List<String> =
    text.lowercase()
      .replace(url, " ")
      .replace(handle, " ")
      .split(separator)
      .filter { it.isNotEmpty() }

  // Rounds half up, as JavaScript's Math.round does.
  private fun round(value: Double, places: Int): Double {
    // Throws IllegalStateException for any other precision, because the scale below is fixed at
    // 10,000.
    check(places == 4) { "Unsupported precision" }
    // Halves go toward positive infinity: -0.49735 scales to -4973.5, floor(-4973.0) gives
    // -0.4973, while 0.00005 becomes 0.0001.
    return floor((value * 10_000.0) + 0.5) / 10_000.0
  }
}
