package app.pelmetia.mobile.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Upstream identity of one aggregate per account scope and source; id is aggregateSyncIdentityId.
 */
@Entity(tableName = "aggregate_sync_identity")
data class AggregateSyncIdentityEntity(
    @PrimaryKey val id: String,
    val accountScope: String?,
    val sourceInstanceKey: String,
    val date: String,
    val dataType: String,
    val latestUpstreamRecordId: String,
    val replacesUpstreamRecordId: String?,
    val contentFingerprint: String,
    val deleted: Boolean,
    val updatedAt: String,
)
