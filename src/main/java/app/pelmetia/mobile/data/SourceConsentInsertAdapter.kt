/*
 * Writes a SourceConsentEntity into source_consent with a twenty-five-column INSERT OR REPLACE,
 * where bind fills placeholders 1 to 25 strictly in the order of the column list. The entity holds
 * three kinds of value: Boolean flags stored as 1 or 0, nullable text bound as NULL when absent,
 * and non-null text bound directly. The core and cardiac columns come in matching pairs that bind
 * side by side, so adding a column means adding it to the list and shifting every later index by
 * one. A conflict on a uniqueness constraint replaces the stored row with this entity.
 */
package app.pelmetia.mobile.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class SourceConsentInsertAdapter : EntityInsertAdapter<SourceConsentEntity>() {
	protected override fun createQuery(): String {
		return "INSERT OR REPLACE INTO `source_consent` (`sourceType`,`collectLocally`,`useForLocalInsights`,`syncAggregates`,`expandedCollection`,`backgroundCollection`,`extendedHistory`,`lastCollectedAt`,`lastCollectionError`,`oldestCollectedDate`,`lastBackfillAt`,`historyBoundaryDate`,`historyBoundaryHasExtendedAccess`,`historyBackfillComplete`,`coreOldestCollectedDate`,`cardiacOldestCollectedDate`,`coreHistoryBoundaryDate`,`cardiacHistoryBoundaryDate`,`coreHistoryBoundaryHasExtendedAccess`,`cardiacHistoryBoundaryHasExtendedAccess`,`coreHistoryBackfillComplete`,`cardiacHistoryBackfillComplete`,`coreBackfillDataTypes`,`cardiacBackfillDataTypes`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
	}

	protected override fun bind(statement: SQLiteStatement, entity: SourceConsentEntity) {
		// sourceType is the first placeholder and binds with no null check.
		statement.bindText(1, entity.sourceType)
		// The six flags bind as 1 for true and 0 for false, so collectLocally true with
		// syncAggregates false gives 1 at index 2 and 0 at index 4.
		val _tmp: Int = if (entity.collectLocally) 1 else 0
		statement.bindLong(2, _tmp.toLong())
		val _tmp_1: Int = if (entity.useForLocalInsights) 1 else 0
		statement.bindLong(3, _tmp_1.toLong())
		val _tmp_2: Int = if (entity.syncAggregates) 1 else 0
		statement.bindLong(4, _tmp_2.toLong())
		val _tmp_3: Int = if (entity.expandedCollection) 1 else 0
		statement.bindLong(5, _tmp_3.toLong())
		val _tmp_4: Int = if (entity.backgroundCollection) 1 else 0
		statement.bindLong(6, _tmp_4.toLong())
		val _tmp_5: Int = if (entity.extendedHistory) 1 else 0
		statement.bindLong(7, _tmp_5.toLong())
		// From here on, nullable text fields bind SQL NULL when the entity holds null, so a stored
		// NULL and stored text stay distinct.
		val _tmpLastCollectedAt: String? = entity.lastCollectedAt
		if (_tmpLastCollectedAt == null) {
			statement.bindNull(8)
		} else {
			statement.bindText(8, _tmpLastCollectedAt)
		}
		val _tmpLastCollectionError: String? = entity.lastCollectionError
		if (_tmpLastCollectionError == null) {
			statement.bindNull(9)
		} else {
			statement.bindText(9, _tmpLastCollectionError)
		}
		val _tmpOldestCollectedDate: String? = entity.oldestCollectedDate
		if (_tmpOldestCollectedDate == null) {
			statement.bindNull(10)
		} else {
			statement.bindText(10, _tmpOldestCollectedDate)
		}
		val _tmpLastBackfillAt: String? = entity.lastBackfillAt
		if (_tmpLastBackfillAt == null) {
			statement.bindNull(11)
		} else {
			statement.bindText(11, _tmpLastBackfillAt)
		}
		val _tmpHistoryBoundaryDate: String? = entity.historyBoundaryDate
		if (_tmpHistoryBoundaryDate == null) {
			statement.bindNull(12)
		} else {
			statement.bindText(12, _tmpHistoryBoundaryDate)
		}
		// These two flags sit between the nullable date groups, at indexes 13 and 14, so their
		// position must track the column list.
		val _tmp_6: Int = if (entity.historyBoundaryHasExtendedAccess) 1 else 0
		statement.bindLong(13, _tmp_6.toLong())
		val _tmp_7: Int = if (entity.historyBackfillComplete) 1 else 0
		statement.bindLong(14, _tmp_7.toLong())
		// The core and cardiac date fields alternate from 15 to 18, with core at the odd index and
		// cardiac at the even one after it.
		val _tmpCoreOldestCollectedDate: String? = entity.coreOldestCollectedDate
		if (_tmpCoreOldestCollectedDate == null) {
			statement.bindNull(15)
		} else {
			statement.bindText(15, _tmpCoreOldestCollectedDate)
		}
		val _tmpCardiacOldestCollectedDate: String? = entity.cardiacOldestCollectedDate
		if (_tmpCardiacOldestCollectedDate == null) {
			statement.bindNull(16)
		} else {
			statement.bindText(16, _tmpCardiacOldestCollectedDate)
		}
		val _tmpCoreHistoryBoundaryDate: String? = entity.coreHistoryBoundaryDate
		if (_tmpCoreHistoryBoundaryDate == null) {
			statement.bindNull(17)
		} else {
			statement.bindText(17, _tmpCoreHistoryBoundaryDate)
		}
		val _tmpCardiacHistoryBoundaryDate: String? = entity.cardiacHistoryBoundaryDate
		if (_tmpCardiacHistoryBoundaryDate == null) {
			statement.bindNull(18)
		} else {
			statement.bindText(18, _tmpCardiacHistoryBoundaryDate)
		}
		// Four more flags fill indexes 19 to 22, again as 1 or 0, and again with core before
		// cardiac in each pair.
		val _tmp_8: Int = if (entity.coreHistoryBoundaryHasExtendedAccess) 1 else 0
		statement.bindLong(19, _tmp_8.toLong())
		val _tmp_9: Int = if (entity.cardiacHistoryBoundaryHasExtendedAccess) 1 else 0
		statement.bindLong(20, _tmp_9.toLong())
		val _tmp_10: Int = if (entity.coreHistoryBackfillComplete) 1 else 0
		statement.bindLong(21, _tmp_10.toLong())
		val _tmp_11: Int = if (entity.cardiacHistoryBackfillComplete) 1 else 0
		statement.bindLong(22, _tmp_11.toLong())
		// Both backfill data-type fields are stored as nullable text exactly as given, and bind
		// does not parse or check their content.
		val _tmpCoreBackfillDataTypes: String? = entity.coreBackfillDataTypes
		if (_tmpCoreBackfillDataTypes == null) {
			statement.bindNull(23)
		} else {
			statement.bindText(23, _tmpCoreBackfillDataTypes)
		}
		val _tmpCardiacBackfillDataTypes: String? = entity.cardiacBackfillDataTypes
		if (_tmpCardiacBackfillDataTypes == null) {
			statement.bindNull(24)
		} else {
			statement.bindText(24, _tmpCardiacBackfillDataTypes)
		}
		// updatedAt is the last placeholder, 25, and binds without a null check.
		statement.bindText(25, entity.updatedAt)
	}
}
