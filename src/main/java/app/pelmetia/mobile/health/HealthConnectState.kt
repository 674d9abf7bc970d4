/*
 * Snapshot of Health Connect availability, granted permission strings, collection progress and an
 * optional message. The computed flags test grantedPermissions against the repository's core and
 * cardiac permission sets and the background and history read permissions, and are recomputed on
 * every access.
 */
package app.pelmetia.mobile.health

import androidx.health.connect.client.permission.HealthPermission

data class HealthConnectState(
    val availability: HealthConnectAvailability,
    val grantedPermissions: Set<String> = emptySet(),
    val collecting: Boolean = false,
    val message: String? = null,
    val backgroundReadAvailable: Boolean = false,
    val historyReadAvailable: Boolean = false,
) {
    /**
     * True once any single core permission is granted; an empty grant set yields false.
     */
    val hasAnyCorePermission: Boolean
        get() = grantedPermissions.any { it in HealthConnectRepository.CORE_PERMISSIONS }

    val hasAllCorePermissions: Boolean
        get() = grantedPermissions.containsAll(HealthConnectRepository.CORE_PERMISSIONS)

    val hasAnyCardiacPermission: Boolean
        get() = grantedPermissions.any { it in HealthConnectRepository.CARDIAC_PERMISSIONS }

    val hasBackgroundPermission: Boolean
        get() = grantedPermissions.contains(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)

    val hasHistoryPermission: Boolean
        get() = grantedPermissions.contains(HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY)
}
