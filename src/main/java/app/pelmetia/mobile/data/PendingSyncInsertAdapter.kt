/*
 * Writes a PendingSyncEntity into pending_sync with INSERT OR REPLACE. An entity that collides
 * with an existing row on a uniqueness constraint replaces that whole row rather than updating
 * single columns.
 */
package app.pelmetia.mobile.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class PendingSyncInsertAdapter : EntityInsertAdapter<PendingSyncEntity>() {
	protected override fun createQuery(): String {
		return "INSERT OR REPLACE INTO `pending_sync` (`id`,`kind`,`payload`,`attempts`,`lastErrorCode`,`lastAttemptAt`,`accountScope`,`quarantinedAt`,`enqueuedAt`) VALUES (?,?,?,?,?,?,?,?,?)"
	}

	protected override fun bind(statement: SQLiteStatement, entity: PendingSyncEntity) {
		statement.bindText(1, entity.id)
		statement.bindText(2, entity.kind)
		statement.bindText(3, entity.payload)
		// attempts is an Int widened to a 64-bit integer for binding.
		statement.bindLong(4, entity.attempts.toLong())
		// Each of the four nullable text fields that follow binds NULL when absent, so a NULL read
		// back in that column means the entity held null.
		val _tmpLastErrorCode: String? = entity.lastErrorCode
		if (_tmpLastErrorCode == null) {
			statement.bindNull(5)
		} else {
			statement.bindText(5, _tmpLastErrorCode)
		}
		val _tmpLastAttemptAt: String? = entity.lastAttemptAt
		if (_tmpLastAttemptAt == null) {
			statement.bindNull(6)
		} else {
			statement.bindText(6, _tmpLastAttemptAt)
		}
		val _tmpAccountScope: String? = entity.accountScope
		if (_tmpAccountScope == null) {
			statement.bindNull(7)
		} else {
			statement.bindText(7, _tmpAccountScope)
		}
		val _tmpQuarantinedAt: String? = entity.quarantinedAt
		if (_tmpQuarantinedAt == null) {
			statement.bindNull(8)
		} else {
			statement.bindText(8, _tmpQuarantinedAt)
		}
		statement.bindText(9, entity.enqueuedAt)
	}
}
