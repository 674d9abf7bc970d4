/*
 * Writes a ServerDailySignalEntity into server_daily_signals through Room's EntityInsertAdapter.
 * createQuery gives a twenty-column INSERT OR REPLACE, and bind fills placeholders 1 to 20 in the
 * listed order. Required fields bind directly, while each nullable field is checked and bound as
 * NULL when absent. A row that conflicts with a stored one on a uniqueness constraint is deleted
 * and this one is inserted, so every column takes the new entity's value, including nulls.
 */
package app.pelmetia.mobile.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class ServerDailySignalInsertAdapter : EntityInsertAdapter<ServerDailySignalEntity>() {
	protected override fun createQuery(): String {
		return "INSERT OR REPLACE INTO `server_daily_signals` (`id`,`accountScope`,`date`,`dataType`,`sourceType`,`sourceInstanceKey`,`value`,`unit`,`sampleCount`,`quality`,`capturedAt`,`freshnessDeadline`,`stale`,`classifierPosture`,`originKind`,`originId`,`upstreamRecordId`,`authority`,`accountId`,`scanId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
	}

	protected override fun bind(statement: SQLiteStatement, entity: ServerDailySignalEntity) {
		statement.bindText(1, entity.id)
		statement.bindText(2, entity.accountScope)
		statement.bindText(3, entity.date)
		statement.bindText(4, entity.dataType)
		statement.bindText(5, entity.sourceType)
		val _tmpSourceInstanceKey: String? = entity.sourceInstanceKey
		if (_tmpSourceInstanceKey == null) {
			statement.bindNull(6)
		} else {
			statement.bindText(6, _tmpSourceInstanceKey)
		}
		// value and quality are both bound as REAL, and quality alone may be NULL.
		statement.bindDouble(7, entity.value)
		statement.bindText(8, entity.unit)
		// sampleCount binds as NULL or as the Int widened to Long, so 7 becomes 7L.
		val _tmpSampleCount: Int? = entity.sampleCount
		if (_tmpSampleCount == null) {
			statement.bindNull(9)
		} else {
			statement.bindLong(9, _tmpSampleCount.toLong())
		}
		val _tmpQuality: Double? = entity.quality
		if (_tmpQuality == null) {
			statement.bindNull(10)
		} else {
			statement.bindDouble(10, _tmpQuality)
		}
		val _tmpCapturedAt: String? = entity.capturedAt
		if (_tmpCapturedAt == null) {
			statement.bindNull(11)
		} else {
			statement.bindText(11, _tmpCapturedAt)
		}
		val _tmpFreshnessDeadline: String? = entity.freshnessDeadline
		if (_tmpFreshnessDeadline == null) {
			statement.bindNull(12)
		} else {
			statement.bindText(12, _tmpFreshnessDeadline)
		}
		// stale becomes 1 for true and 0 for false, since SQLite has no boolean type.
		val _tmp: Int = if (entity.stale) 1 else 0
		statement.bindLong(13, _tmp.toLong())
		statement.bindText(14, entity.classifierPosture)
		val _tmpOriginKind: String? = entity.originKind
		if (_tmpOriginKind == null) {
			statement.bindNull(15)
		} else {
			statement.bindText(15, _tmpOriginKind)
		}
		val _tmpOriginId: String? = entity.originId
		if (_tmpOriginId == null) {
			statement.bindNull(16)
		} else {
			statement.bindText(16, _tmpOriginId)
		}
		val _tmpUpstreamRecordId: String? = entity.upstreamRecordId
		if (_tmpUpstreamRecordId == null) {
			statement.bindNull(17)
		} else {
			statement.bindText(17, _tmpUpstreamRecordId)
		}
		val _tmpAuthority: String? = entity.authority
		if (_tmpAuthority == null) {
			statement.bindNull(18)
		} else {
			statement.bindText(18, _tmpAuthority)
		}
		val _tmpAccountId: String? = entity.accountId
		if (_tmpAccountId == null) {
			statement.bindNull(19)
		} else {
			statement.bindText(19, _tmpAccountId)
		}
		// scanId is the last placeholder and is bound without a null check, so it must be non-null
		// on the entity.
		statement.bindText(20, entity.scanId)
	}
}
