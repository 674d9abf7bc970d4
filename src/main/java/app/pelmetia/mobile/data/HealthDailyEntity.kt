package app.pelmetia.mobile.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * One daily Health Connect aggregate; id is healthDailyId(date, dataType).
 */
@Entity(tableName = "health_daily")
data class HealthDailyEntity(
    @PrimaryKey val id: String,
    val date: String,
    val dataType: String,
    val value: Double,
    val unit: String,
    val sampleCount: Int? = null,
    val capturedAt: String,
    val updatedAt: String = Instant.now().toString(),
)
