/*
 * Persists a MoodEntryEntity as a row of mood_entries, and bind maps its ten fields onto the
 * INSERT OR REPLACE placeholders by position. Reordering the column list without reordering the
 * binds would put values in the wrong columns.
 */
package app.pelmetia.mobile.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class MoodEntryInsertAdapter : EntityInsertAdapter<MoodEntryEntity>() {
	protected override fun createQuery(): String {
		return "INSERT OR REPLACE INTO `mood_entries` (`id`,`date`,`state`,`confidence`,`note`,`active`,`deleted`,`revision`,`capturedAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"
	}

	protected override fun bind(statement: SQLiteStatement, entity: MoodEntryEntity) {
		statement.bindText(1, entity.id)
		statement.bindText(2, entity.date)
		statement.bindText(3, entity.state)
		statement.bindLong(4, entity.confidence.toLong())
		val _tmpNote: String? = entity.note
		if (_tmpNote == null) {
			statement.bindNull(5)
		} else {
			statement.bindText(5, _tmpNote)
		}
		// active and deleted are separate integer flags, each 1 or 0, so active true with deleted
		// false binds 1 at index 6 and 0 at index 7.
		val _tmp: Int = if (entity.active) 1 else 0
		statement.bindLong(6, _tmp.toLong())
		val _tmp_1: Int = if (entity.deleted) 1 else 0
		statement.bindLong(7, _tmp_1.toLong())
		statement.bindLong(8, entity.revision.toLong())
		statement.bindText(9, entity.capturedAt)
		statement.bindText(10, entity.updatedAt)
	}
}
