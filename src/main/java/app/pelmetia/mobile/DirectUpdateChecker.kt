/*
 * Checks a JSON release feed at most once a day and offers a dialog that links to a newer build's
 * download page. check reads a timestamp from private preferences and fetches the feed on a
 * background thread. It passes the body to findUpdate with the package name and installed version
 * code, and any error there becomes null. Only a release that is found goes back to the UI thread,
 * where show builds the dialog if the activity is still alive.
 */
package app.pelmetia.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import androidx.core.content.edit
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object DirectUpdateChecker {
    private const val preferencesName = "direct_update_check"
    private const val lastCheckKey = "last_check_ms"
    /**
     * 24 × 60 × 60 × 1,000 = 86,400,000 ms, one day.
     */
    private const val intervalMs = 24 * 60 * 60 * 1_000L
    private const val feedUrl = "https://updates.example/downloads/android/updates-v1.json"

    data class Release(val versionName: String, val downloadPage: String)

    fun check(activity: Activity) {
        val preferences = activity.getSharedPreferences(preferencesName, Activity.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastCheck = preferences.getLong(lastCheckKey, 0L)
        // The first run only records a baseline; the feed is fetched on later runs.
        if (lastCheck == 0L) { preferences.edit { putLong(lastCheckKey, now) }; return }
        /**
         * A negative difference, such as after the clock moves backwards, also ends here without
         * fetching.
         */
        if (now - lastCheck < intervalMs) return
        /**
         * The network call runs off the calling thread, and runCatching turns timeouts, I/O errors
         * and JSON parse errors into null.
         */
        Thread {
            val release = runCatching {
                // The system property points the check at another feed (the stand-in server in stubs/).
                val connection = URL(System.getProperty("pelmetia.updateFeedUrl") ?: feedUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                try {
                    if (connection.responseCode != 200) return@runCatching null
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    // The timestamp is saved only after a 200 body has been read, so a failed or
                    // non-200 attempt is retried on the next call. A body that later fails to
                    // parse still counts as a check.
                    preferences.edit { putLong(lastCheckKey, now) }
                    val installed = installedVersionCode(activity)
                    findUpdate(body, activity.packageName, installed)
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
            if (release != null) activity.runOnUiThread { show(activity, release) }
        }.start()
    }

    /**
     * Uses only the first entry whose package_id and channel match. If that entry is not newer, or
     * its page fails the checks, the result is null and later entries are not examined. A missing
     * version_code reads as -1, which never beats a non-negative installed code.
     */
    internal fun findUpdate(json: String, packageName: String, installedCode: Long): Release? {
        val root = JSONObject(json)
        if (root.optInt("schema_version") != 1) return null
        val apps: JSONArray = root.optJSONArray("apps") ?: return null
        for (index in 0 until apps.length()) {
            val app = apps.optJSONObject(index) ?: continue
            if (app.optString("package_id") != packageName || app.optString("channel") != "production") continue
            val latestVersion = app.optLong("version_code", -1L)
            val downloadPage = app.optString("download_page")
            // The page must begin with the fixed downloads prefix and end with a slash before the
            // dialog can open it.
            return if (latestVersion > installedCode &&
                downloadPage.startsWith("https://updates.example/downloads/apps/") &&
                downloadPage.endsWith('/')
            ) {
                Release(versionName = app.optString("version_name"), downloadPage = downloadPage)
            } else null
        }
        return null
    }

    private fun installedVersionCode(activity: Activity): Long =
        activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode

    private fun show(activity: Activity, release: Release) {
        // The fetch can finish after the activity has closed, and building a dialog on it then
        // would fail.
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle("Quantified Mind update available")
            .setMessage("Version ${release.versionName} is ready to install.")
            .setNegativeButton("Later", null)
            .setPositiveButton("View update") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.downloadPage)))
            }
            .show()
    }
}
