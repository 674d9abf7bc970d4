package app.pelmetia.mobile.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.util.UUID

/**
 * Outbox row. `kind` defaults to "mobile_sync".
 */
@Entity(tableName = "pending_sync")
data class PendingSyncEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val kind: String = "mobile_sync",
    val payload: String,
    val attempts: Int = 0,
    val lastErrorCode: String? = null,
    val lastAttemptAt: String? = null,
    val accountScope: String? = null,
    val quarantinedAt: String? = null,
    val enqueuedAt: String = Instant.now().toString(),
)
