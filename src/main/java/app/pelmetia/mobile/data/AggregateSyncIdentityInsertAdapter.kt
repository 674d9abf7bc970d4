/*
 * Stores an AggregateSyncIdentityEntity as one row of aggregate_sync_identity. createQuery
 * supplies an INSERT OR REPLACE with ten placeholders, and bind fills them from the entity in the
 * same order as the column list. A row that conflicts on a uniqueness constraint is deleted and
 * the new one is written in its place.
 */
package app.pelmetia.mobile.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class AggregateSyncIdentityInsertAdapter : EntityInsertAdapter<AggregateSyncIdentityEntity>() {
	protected override fun createQuery(): String {
		return "INSERT OR REPLACE INTO `aggregate_sync_identity` (`id`,`accountScope`,`sourceInstanceKey`,`date`,`dataType`,`latestUpstreamRecordId`,`replacesUpstreamRecordId`,`contentFingerprint`,`deleted`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"
	}

	protected override fun bind(statement: SQLiteStatement, entity: AggregateSyncIdentityEntity) {
		statement.bindText(1, entity.id)
		// Nullable columns get an explicit SQL NULL rather than text, since bindText takes a
		// non-null String.
		val _tmpAccountScope: String? = entity.accountScope
		if (_tmpAccountScope == null) {
			statement.bindNull(2)
		} else {
			statement.bindText(2, _tmpAccountScope)
		}
		statement.bindText(3, entity.sourceInstanceKey)
		statement.bindText(4, entity.date)
		statement.bindText(5, entity.dataType)
		statement.bindText(6, entity.latestUpstreamRecordId)
		val _tmpReplacesUpstreamRecordId: String? = entity.replacesUpstreamRecordId
		if (_tmpReplacesUpstreamRecordId == null) {
			statement.bindNull(7)
		} else {
			statement.bindText(7, _tmpReplacesUpstreamRecordId)
		}
		statement.bindText(8, entity.contentFingerprint)
		// deleted is kept as 1 or 0, and a row with deleted true is still written, not removed.
		val _tmp: Int = if (entity.deleted) 1 else 0
		statement.bindLong(9, _tmp.toLong())
		statement.bindText(10, entity.updatedAt)
	}
}
