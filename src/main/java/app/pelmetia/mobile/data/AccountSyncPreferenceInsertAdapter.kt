/*
 * Writes an AccountSyncPreferenceEntity into account_sync_preferences through Room's
 * EntityInsertAdapter. bind fills the three placeholders of the INSERT OR REPLACE from
 * createQuery, so a row that conflicts on a uniqueness constraint is replaced.
 */
package app.pelmetia.mobile.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class AccountSyncPreferenceInsertAdapter : EntityInsertAdapter<AccountSyncPreferenceEntity>() {
	protected override fun createQuery(): String {
		return "INSERT OR REPLACE INTO `account_sync_preferences` (`accountScope`,`syncEnabled`,`decidedAt`) VALUES (?,?,?)"
	}

	protected override fun bind(statement: SQLiteStatement, entity: AccountSyncPreferenceEntity) {
		statement.bindText(1, entity.accountScope)
		// SQLite has no boolean type, so syncEnabled is stored as 1 for true and 0 for false.
		val _tmp: Int = if (entity.syncEnabled) 1 else 0
		statement.bindLong(2, _tmp.toLong())
		statement.bindText(3, entity.decidedAt)
	}
}
