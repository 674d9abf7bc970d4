package app.pelmetia.mobile.data

import org.json.JSONObject

/**
 * Absent, JSON null, empty and blank values all become null.
 */
private fun org.json.JSONObject.optStringOrNull(name: String): String? =
    takeUnless { isNull(name) }?.optString(name)?.takeIf { it.isNotBlank() }
