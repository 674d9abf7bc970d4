/*
 * Saves a ServerSignalSyncStateEntity into server_signal_sync_state by binding its eight fields by
 * position into an INSERT OR REPLACE. An entity that conflicts with a stored row on a uniqueness
 * constraint replaces that row instead of adding another.
 */
package app.pelmetia.mobile.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class ServerSignalSyncStateInsertAdapter : EntityInsertAdapter<ServerSignalSyncStateEntity>() {
	protected override fun createQuery(): String {
		return "INSERT OR REPLACE INTO `server_signal_sync_state` (`accountScope`,`runId`,`startDate`,`endDate`,`nextCursor`,`inProgress`,`lastCompletedAt`,`lastFullRefreshAt`) VALUES (?,?,?,?,?,?,?,?)"
	}

	protected override fun bind(statement: SQLiteStatement, entity: ServerSignalSyncStateEntity) {
		statement.bindText(1, entity.accountScope)
		statement.bindText(2, entity.runId)
		statement.bindText(3, entity.startDate)
		statement.bindText(4, entity.endDate)
		// A null nextCursor is written as SQL NULL, which stays distinct from any cursor text.
		val _tmpNextCursor: String? = entity.nextCursor
		if (_tmpNextCursor == null) {
			statement.bindNull(5)
		} else {
			statement.bindText(5, _tmpNextCursor)
		}
		// inProgress is stored as 1 or 0, and the two nullable text fields after it bind NULL when
		// absent.
		val _tmp: Int = if (entity.inProgress) 1 else 0
		statement.bindLong(6, _tmp.toLong())
		val _tmpLastCompletedAt: String? = entity.lastCompletedAt
		if (_tmpLastCompletedAt == null) {
			statement.bindNull(7)
		} else {
			statement.bindText(7, _tmpLastCompletedAt)
		}
		val _tmpLastFullRefreshAt: String? = entity.lastFullRefreshAt
		if (_tmpLastFullRefreshAt == null) {
			statement.bindNull(8)
		} else {
			statement.bindText(8, _tmpLastFullRefreshAt)
		}
	}
}
