/*
 * Writes a ServerMoodReportEntity into server_mood_reports with INSERT OR REPLACE. All eight
 * fields bind without null checks, in the order of the column list.
 */
package app.pelmetia.mobile.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class ServerMoodReportInsertAdapter : EntityInsertAdapter<ServerMoodReportEntity>() {
	protected override fun createQuery(): String {
		return "INSERT OR REPLACE INTO `server_mood_reports` (`id`,`accountScope`,`date`,`state`,`confidence`,`source`,`observedAt`,`scanId`) VALUES (?,?,?,?,?,?,?,?)"
	}

	protected override fun bind(statement: SQLiteStatement, entity: ServerMoodReportEntity) {
		statement.bindText(1, entity.id)
		statement.bindText(2, entity.accountScope)
		statement.bindText(3, entity.date)
		statement.bindText(4, entity.state)
		// confidence is an Int widened to Long for binding, so 80 binds as 80L.
		statement.bindLong(5, entity.confidence.toLong())
		statement.bindText(6, entity.source)
		statement.bindText(7, entity.observedAt)
		statement.bindText(8, entity.scanId)
	}
}
