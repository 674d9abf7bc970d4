package app.pelmetia.mobile.account

/**
 * Every account, connector and deletion call except the sign-in ones takes the session token.
 */
interface MobileApi {
    suspend fun requestCode(email: String)
    suspend fun verifyCode(email: String, code: String, deviceId: String): MobileSession
    /**
     * token is optional, so an identity challenge can be requested with no session.
     */
    suspend fun requestIdentityChallenge(
        intent: MobileIdentityIntent,
        deviceId: String,
        token: String?,
    ): MobileIdentityChallenge
    suspend fun verifyGoogleIdentity(
        intent: MobileIdentityIntent,
        challengeNonce: String,
        identityToken: String,
        deviceId: String,
        token: String?,
    ): MobileIdentityVerification
    suspend fun sendPending(token: String, kind: String, payload: String)
    /**
     * Paged read: a null cursor asks for the first page, and each page holds at most limit
     * signals, 500 by default.
     */
    suspend fun dailySignals(token: String, startDate: String, endDate: String, cursor: String? = null, limit: Int = 500): ServerDailySignalPage
    suspend fun connectedSources(token: String): List<ConnectedSource>
    suspend fun connectorCatalog(token: String): List<ConnectorCapability>
    suspend fun connectConnector(token: String, sourceType: String, identifier: String, secret: String): ProviderConnectionResult
    suspend fun disconnectConnector(token: String, sourceId: Int)
    suspend fun disconnectAndDeleteConnector(token: String, sourceId: Int)
    suspend fun beginConnectorAuthorization(
        token: String,
        sourceType: String,
        providerIdentifier: String? = null,
    ): ProviderAuthorizationStart
    suspend fun reconnectConnector(token: String, sourceId: Int): ProviderAuthorizationStart
    /**
     * Turns the completionNonce from an authorization flow into the resulting ConnectedSource.
     */
    suspend fun claimConnectorAuthorization(token: String, completionNonce: String): ConnectedSource
    suspend fun syncConnector(token: String, sourceId: Int): ProviderSyncResult
    suspend fun accountIdentities(token: String): List<AccountIdentity>
    suspend fun aggregateDeleteSource(
        token: String,
        sourceType: String,
        sourceInstanceKey: String,
        platform: String,
    ): AggregateSourceEraseResult
    suspend fun deleteAllData(token: String)
    suspend fun revokeCurrentSession(token: String)
}
