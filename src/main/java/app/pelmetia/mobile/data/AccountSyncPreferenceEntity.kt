package app.pelmetia.mobile.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * The account's choice about syncing; decidedAt defaults to the time of construction.
 */
@Entity(tableName = "account_sync_preferences")
data class AccountSyncPreferenceEntity(
    @PrimaryKey val accountScope: String,
    val syncEnabled: Boolean,
    val decidedAt: String = Instant.now().toString(),
)
