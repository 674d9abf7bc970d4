/*
 * Declares the suspend calls the mobile client makes to its server, plus the helpers that build
 * request bodies, assemble requests and parse replies. Every body builder except
 * identityRequestBody nests its fields under an outer "json" key. buildMobileHttpRequest joins a
 * base URL, a path and an optional URL-encoded input query, and sets headers based on which of
 * token and body are present. The parsing helpers read absent or JSON-null fields as Kotlin null,
 * and read required fields with getters that throw when the field is missing.
 */
package app.pelmetia.mobile.account

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the two identity calls accept a null token; every other call that takes a token requires
 * one.
 */
interface MobileApi {
    suspend fun requestCode(email: String)
    suspend fun verifyCode(email: String, code: String, deviceId: String): MobileSession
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
     * With the defaults this asks for the first page, with no cursor and a limit of 500 signals.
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

/**
 * Asks only for dailySignals and sends limit as signalLimit. signalCursor is added only when
 * cursor is non-null, so a first-page request leaves that key out.
 */
internal fun dailySignalsSnapshotInput(startDate: String, endDate: String, cursor: String?, limit: Int): String =
    JSONObject().put(
        "json",
        JSONObject()
            .put("startDate", startDate)
            .put("endDate", endDate)
            .put("include", JSONArray().put("dailySignals"))
            .put("signalLimit", limit)
            .also { body -> cursor?.let { body.put("signalCursor", it) } },
    ).toString()

/**
 * returnUrl is always the fixed app-scheme constant, whatever the caller passes.
 * providerIdentifier is added only when it is non-null.
 */
internal fun connectorAuthorizationBody(sourceType: String, providerIdentifier: String? = null): String =
    JSONObject().put(
        "json",
        JSONObject()
            .put("sourceType", sourceType)
            .put("returnUrl", PROVIDER_AUTHORIZATION_RETURN_URL)
            .also { body ->
                providerIdentifier?.let { body.put("providerIdentifier", it) }
            }
    ).toString()

/**
 * identifier and secret are sent exactly as given, with no trimming or checks.
 */
internal fun connectorAppPasswordBody(sourceType: String, identifier: String, secret: String): String =
    JSONObject().put(
        "json",
        JSONObject()
            .put("sourceType", sourceType)
            .put("identifier", identifier)
            .put("secret", secret),
    ).toString()

internal fun connectorSourceIdBody(sourceId: Int): String =
    JSONObject().put("json", JSONObject().put("id", sourceId)).toString()

internal fun connectorAuthorizationClaimBody(completionNonce: String): String =
    JSONObject().put("json", JSONObject().put("completionNonce", completionNonce)).toString()

internal fun aggregateDeleteSourceBody(sourceType: String, sourceInstanceKey: String, platform: String): String =
    JSONObject().put(
        "json",
        JSONObject()
            .put("sourceType", sourceType)
            .put("sourceInstanceKey", sourceInstanceKey)
            .put("platform", platform),
    ).toString()

/**
 * Fields sit at the top level with no "json" wrapper. provider and platform are fixed values.
 * challengeNonce and identityToken are added only when non-null, so one builder covers requests
 * with or without them.
 */
internal fun identityRequestBody(
    intent: MobileIdentityIntent,
    deviceId: String,
    challengeNonce: String? = null,
    identityToken: String? = null,
): String = JSONObject().apply {
    put("provider", "google")
    put("intent", intent.wireValue)
    put("deviceId", deviceId)
    put("platform", "android")
    challengeNonce?.let { put("challengeNonce", it) }
    identityToken?.let { put("identityToken", it) }
}.toString()

internal fun buildMobileHttpRequest(
    baseUrl: String,
    path: String,
    method: String,
    token: String? = null,
    body: String? = null,
    trpcInput: String? = null,
): MobileHttpRequest {
    // No trpcInput gives an empty query. Otherwise the input is form-encoded as UTF-8, so
    // {"json":{"id":7}} becomes ?input=%7B%22json%22%3A%7B%22id%22%3A7%7D%7D.
    val query = trpcInput?.let { "?input=${URLEncoder.encode(it, StandardCharsets.UTF_8.name())}" }.orEmpty()
    return MobileHttpRequest(
        url = "${baseUrl.trimEnd('/')}$path$query",
        method = method,
        headers = buildMap {
            put("Accept", "application/json")
            // The bearer header is added only when a token is given, and Content-Type only when a
            // body is given.
            if (token != null) put("Authorization", "Bearer $token")
            if (body != null) put("Content-Type", "application/json")
        },
        body = body,
    )
}

internal fun JSONArray.strings(): List<String> = (0 until length()).map(::getString)
/**
 * A missing key, JSON null, or a blank or whitespace-only string all return null.
 */
internal fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

/**
 * Returns null for a missing key or JSON null. Otherwise getInt throws if the value cannot be read
 * as an int.
 */
internal fun JSONObject.optIntOrNull(name: String): Int? = if (isNull(name) || !has(name)) null else getInt(name)
internal fun JSONObject.optDoubleOrNull(name: String): Double? = if (isNull(name) || !has(name)) null else getDouble(name)

/**
 * Reports whose source is not "manual" are dropped by returning null. If observedAt is absent, it
 * defaults to noon UTC on the report's date, so a date X becomes X followed by T12:00:00Z.
 */
internal fun parseServerMoodReport(report: JSONObject): ServerMoodReport? {
    if (report.getString("source") != "manual") return null
    val date = report.getString("date")
    return ServerMoodReport(
        date = date,
        state = report.getString("state"),
        confidence = report.getInt("confidence"),
        source = report.getString("source"),
        observedAt = report.optStringOrNull("observedAt") ?: "${date}T12:00:00Z",
    )
}

/**
 * id, sourceType and status are required and throw if missing. The remaining fields fall back to
 * null.
 */
internal fun JSONObject.toConnectedSource(): ConnectedSource = ConnectedSource(
    id = getInt("id"),
    sourceType = getString("sourceType"),
    displayName = optStringOrNull("displayName"),
    status = getString("status"),
    lastSuccessfulAt = optStringOrNull("lastSuccessfulAt"),
    freshnessDeadline = optStringOrNull("freshnessDeadline"),
    sourceInstanceKey = optStringOrNull("sourceInstanceKey"),
    sourceId = optStringOrNull("sourceId"),
)

/**
 * Custom-scheme URL sent as returnUrl in every authorization request body.
 */
internal const val PROVIDER_AUTHORIZATION_RETURN_URL = "pelmetia://oauth/complete"
