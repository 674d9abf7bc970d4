/*
 * Copy-based transitions for a mood entry. Each returns a new entity with revision one higher and
 * the given updatedAt, except setActive on a deleted entry.
 */
package app.pelmetia.mobile.data

import java.time.Instant

object MoodLogMutations {
    fun edit(
        entry: MoodEntryEntity,
        state: String,
        confidence: Int,
        note: String?,
        updatedAt: String = Instant.now().toString(),
    ): MoodEntryEntity = entry.copy(
        state = state,
        confidence = confidence.coerceIn(0, 100),
        note = note.normalizedNote(),
        active = true,
        deleted = false,
        revision = entry.revision + 1,
        updatedAt = updatedAt,
    )

    fun setActive(
        entry: MoodEntryEntity,
        active: Boolean,
        updatedAt: String = Instant.now().toString(),
    ): MoodEntryEntity {
        // A deleted entry comes back unchanged and keeps its revision, so setActive cannot revive
        // it.
        if (entry.deleted) return entry
        return entry.copy(
            active = active,
            revision = entry.revision + 1,
            updatedAt = updatedAt,
        )
    }

    /**
     * Keeps the row as a tombstone with its content wiped instead of removing it.
     */
    fun delete(
        entry: MoodEntryEntity,
        updatedAt: String = Instant.now().toString(),
    ): MoodEntryEntity = entry.copy(
        state = "Unknown",
        confidence = 0,
        note = null,
        active = false,
        deleted = true,
        revision = entry.revision + 1,
        updatedAt = updatedAt,
    )

    /**
     * Trims the note and maps blank to null, so "  " is stored as null.
     */
    private fun String?.normalizedNote(): String? = this
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
}
