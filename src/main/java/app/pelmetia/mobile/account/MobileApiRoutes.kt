/*
 * Each path starts with a slash, which buildMobileHttpRequest relies on when it joins a path to
 * the base URL after trimming the base's trailing slashes.
 */
package app.pelmetia.mobile.account

/** Server routes used by the mobile client. */
internal object MobileApiRoutes {
    /**
     * Auth routes live under /api/auth/mobile as plain paths.
     */
    const val REQUEST_CODE = "/api/auth/mobile/request-code"
    const val VERIFY_CODE = "/api/auth/mobile/verify-code"
    const val IDENTITY_CHALLENGE = "/api/auth/mobile/identity/challenge"
    const val IDENTITY_VERIFY = "/api/auth/mobile/identity/verify"
    /**
     * The tRPC routes from here on are named as router.procedure under /api/trpc.
     */
    const val MOBILE_SNAPSHOT = "/api/trpc/mobile.snapshot"
    const val CONNECTED_SOURCES = "/api/trpc/connectors.list"
    const val CONNECTOR_CATALOG = "/api/trpc/connectors.catalog"
    const val ACCOUNT_IDENTITIES = "/api/trpc/auth.accountIdentities"
    const val AGGREGATE_DELETE_SOURCE = "/api/trpc/mobile.aggregateDeleteSource"
    const val CONNECTOR_CONNECT = "/api/trpc/connectors.connect"
    const val CONNECTOR_DISCONNECT = "/api/trpc/connectors.disconnect"
    const val CONNECTOR_DISCONNECT_AND_DELETE = "/api/trpc/connectors.disconnectAndDelete"
    const val CONNECTOR_BEGIN_AUTHORIZATION = "/api/trpc/connectors.beginAuthorization"
    const val CONNECTOR_RECONNECT = "/api/trpc/connectors.reconnect"
    const val CONNECTOR_CLAIM_AUTHORIZATION = "/api/trpc/connectors.claimAuthorization"
    const val CONNECTOR_SYNC_NOW = "/api/trpc/connectors.syncNow"
    const val REVOKE_CURRENT_SESSION = "/api/trpc/auth.revokeCurrentDeviceSession"
    const val DELETE_ALL_DATA = "/api/trpc/account.deleteAllData"
}
