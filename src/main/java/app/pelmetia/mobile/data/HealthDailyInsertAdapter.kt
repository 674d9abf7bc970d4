/*
 * Writes a HealthDailyEntity into health_daily with INSERT OR REPLACE, binding its eight fields to
 * the placeholders in the order the columns are listed.
 */
package app.pelmetia.mobile.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class HealthDailyInsertAdapter : EntityInsertAdapter<HealthDailyEntity>() {
	protected override fun createQuery(): String {
		return "INSERT OR REPLACE INTO `health_daily` (`id`,`date`,`dataType`,`value`,`unit`,`sampleCount`,`capturedAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"
	}

	protected override fun bind(statement: SQLiteStatement, entity: HealthDailyEntity) {
		statement.bindText(1, entity.id)
		statement.bindText(2, entity.date)
		statement.bindText(3, entity.dataType)
		// value is bound as a REAL with no conversion.
		statement.bindDouble(4, entity.value)
		statement.bindText(5, entity.unit)
		// A missing sampleCount becomes NULL; otherwise the Int is widened to Long, so 42 binds as
		// 42L.
		val _tmpSampleCount: Int? = entity.sampleCount
		if (_tmpSampleCount == null) {
			statement.bindNull(6)
		} else {
			statement.bindLong(6, _tmpSampleCount.toLong())
		}
		statement.bindText(7, entity.capturedAt)
		statement.bindText(8, entity.updatedAt)
	}
}
