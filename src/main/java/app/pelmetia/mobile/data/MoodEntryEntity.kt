/*
 * Room row for one mood log entry, keyed by a random UUID string; date and timestamps default to
 * creation time, and MoodLogMutations raises revision and sets the flags.
 */
package app.pelmetia.mobile.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

@Entity(
    tableName = "mood_entries",
)
data class MoodEntryEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val date: String = LocalDate.now().toString(),
    val state: String,
    val confidence: Int = 90,
    val note: String? = null,
    val active: Boolean = true,
    val deleted: Boolean = false,
    val revision: Int = 1,
    val capturedAt: String = Instant.now().toString(),
    val updatedAt: String = Instant.now().toString(),
)
