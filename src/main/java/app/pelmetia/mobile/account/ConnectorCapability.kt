/*
 * Describes one data-source connector and works out, from its own fields, whether the Android app
 * may start native authorization or accept an app password.
 */
package app.pelmetia.mobile.account

data class ConnectorCapability(
    val sourceType: String,
    val displayName: String,
    val availability: String,
    val connectionModes: List<String>,
    val platforms: List<String>,
    val dataClasses: List<String>,
    val minimumScopes: List<String>,
    val freshnessHours: Int?,
    val processing: String,
    val eraseSupported: Boolean,
    val classifierStatus: String,
    val nativeAuthorizationAvailable: Boolean = false
) {
    /**
     * Reads only the native flag, which defaults to false, so no other field affects it.
     */
    val canBeginAuthorization: Boolean
        get() = nativeAuthorizationAvailable

    /**
     * True only when availability is exactly "available" or "pilot" (the match is case-sensitive),
     * platforms includes "android" and connectionModes includes "app_password"; availability
     * "beta" gives false.
     */
    val canUseAppPassword: Boolean
        get() = availability in setOf("available", "pilot") &&
            platforms.contains("android") &&
            connectionModes.contains("app_password")
}
