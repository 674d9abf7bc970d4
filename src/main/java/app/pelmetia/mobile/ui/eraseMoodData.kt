/*
 * Wipes local mood data via the DAO, then resets the erase-confirmation flag.
 */
package app.pelmetia.mobile.ui

import androidx.compose.runtime.MutableState
import app.pelmetia.mobile.data.MoodDao

suspend fun eraseMoodData(dao: MoodDao, confirmMoodErase: MutableState<Boolean>) {
    dao.eraseLocalMoodData()
    confirmMoodErase.value = false
}
