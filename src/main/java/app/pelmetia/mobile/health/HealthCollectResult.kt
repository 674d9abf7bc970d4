package app.pelmetia.mobile.health

private data class HealthCollectResult(
    val collectedCount: Int,
    val failures: List<HealthReadFailure>,
) {
    /**
     * Any failure not flagged as a permission failure counts as transient. Both flags can be true.
     */
    val hasTransientFailure: Boolean get() = failures.any { !it.permissionFailure }
    val hasPermissionFailure: Boolean get() = failures.any { it.permissionFailure }
}
