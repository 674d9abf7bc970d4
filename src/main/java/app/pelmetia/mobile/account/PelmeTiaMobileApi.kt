/*
 * Implements MobileApi over HTTP by turning each call into a JSON request and parsing the JSON
 * reply into model objects. Every public method goes through the private request function. It
 * builds the request with buildMobileHttpRequest, runs it on the IO dispatcher and throws
 * MobileApiException for any non-2xx status. tRPC routes also pass the reply through trpcJson,
 * which unwraps result.data.json, while the code and identity routes parse the reply body
 * directly. The only shared state is the normalized base URL, and each call opens and disconnects
 * its own connection. Required fields are read with getX, so a missing field raises JSONException.
 */
package app.pelmetia.mobile.account

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PelmeTiaMobileApi(
    baseUrl: String = "https://mobile-api.example/bipolar/dashboard",
) : MobileApi {

    private val baseUrl = baseUrl.trimEnd('/')

    override suspend fun requestCode(email: String) {
        // The reply body is discarded, so success only means the status was 2xx.
        request(MobileApiRoutes.REQUEST_CODE, "POST", body = JSONObject().put("email", email).toString())
    }

    override suspend fun verifyCode(email: String, code: String, deviceId: String): MobileSession {
        // The platform is always sent as "android", whatever the caller passes.
        val body = JSONObject()
            .put("email", email)
            .put("code", code)
            .put("deviceId", deviceId)
            .put("platform", "android")
            .toString()
        // This reply is read as a plain object, not unwrapped with trpcJson. All four session
        // fields are required, and getString throws JSONException if any is absent.
        val json = JSONObject(request(MobileApiRoutes.VERIFY_CODE, "POST", body = body))
        return MobileSession(
            token = json.getString("token"),
            deviceId = json.getString("deviceId"),
            platform = json.getString("platform"),
            expiresAt = json.getString("expiresAt"),
        )
    }

    override suspend fun requestIdentityChallenge(
        intent: MobileIdentityIntent,
        deviceId: String,
        token: String?,
    ): MobileIdentityChallenge {
        // identityRequestBody is called here without a challenge nonce or identity token, unlike
        // the verify call below.
        val body = identityRequestBody(intent, deviceId)
        // The token may be null here, so this route can be called before any session exists.
        val json = JSONObject(
            request(MobileApiRoutes.IDENTITY_CHALLENGE, "POST", token = token, body = body),
        )
        return MobileIdentityChallenge(
            challengeNonce = json.getString("challengeNonce"),
            providerNonce = json.getString("providerNonce"),
            expiresAt = json.getString("expiresAt"),
        )
    }

    override suspend fun verifyGoogleIdentity(
        intent: MobileIdentityIntent,
        challengeNonce: String,
        identityToken: String,
        deviceId: String,
        token: String?,
    ): MobileIdentityVerification {
        val body = identityRequestBody(
            intent = intent,
            deviceId = deviceId,
            challengeNonce = challengeNonce,
            identityToken = identityToken,
        )
        val json = JSONObject(
            request(MobileApiRoutes.IDENTITY_VERIFY, "POST", token = token, body = body),
        )
        // The presence of "token" decides the variant. A token means a new session was issued.
        // Without one, the reply must carry an "identity" object or getJSONObject throws.
        return if (json.has("token")) {
            MobileIdentityVerification.Session(
                session = MobileSession(
                    token = json.getString("token"),
                    deviceId = json.getString("deviceId"),
                    platform = json.getString("platform"),
                    expiresAt = json.getString("expiresAt"),
                ),
                accountLabel = json.getString("accountLabel"),
                authMethod = json.getString("authMethod"),
            )
        } else {
            val identity = json.getJSONObject("identity")
            MobileIdentityVerification.Link(
                identity = AccountIdentity(
                    id = identity.getInt("id"),
                    provider = identity.getString("provider"),
                    email = identity.optStringOrNull("email"),
                    accountLabel = identity.getString("accountLabel"),
                    createdAt = identity.getString("createdAt"),
                ),
                authMethod = json.getString("authMethod"),
            )
        }
    }

    override suspend fun revokeCurrentSession(token: String) {
        // The tRPC input is explicitly null, wrapped as {"json":null}. The reply is not read.
        request(MobileApiRoutes.REVOKE_CURRENT_SESSION, method = "POST", token = token, body = """{"json":null}""")
    }

    override suspend fun deleteAllData(token: String) {
        // The fixed confirmation phrase is sent inside the tRPC "json" wrapper, and the reply is
        // ignored.
        request(
            MobileApiRoutes.DELETE_ALL_DATA,
            method = "POST",
            token = token,
            body = """{"json":{"confirm":"delete my data"}}""",
        )
    }

    override suspend fun accountIdentities(token: String): List<AccountIdentity> {
        // On GET routes the input goes through trpcInput rather than a body. The unwrapped value
        // must be an array, or the cast throws ClassCastException.
        val data = trpcJson(request(MobileApiRoutes.ACCOUNT_IDENTITIES, method = "GET", token = token, trpcInput = """{"json":null}"""))
        val array = data as JSONArray
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val provider = item.getString("provider")
            val email = item.optStringOrNull("email")
            AccountIdentity(
                id = item.getInt("id"),
                provider = provider,
                email = email,
                accountLabel = email ?: (provider.replaceFirstChar { it.uppercase() } + " account"),
                createdAt = item.getString("createdAt"),
            )
        }
    }

    override suspend fun connectorCatalog(token: String): List<ConnectorCapability> {
        // The same GET-with-null-input pattern as accountIdentities. Every list field must be
        // present as an array.
        val array = trpcJson(request(MobileApiRoutes.CONNECTOR_CATALOG, method = "GET", token = token, trpcInput = """{"json":null}""")) as JSONArray
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            ConnectorCapability(
                sourceType = item.getString("sourceType"),
                displayName = item.getString("displayName"),
                availability = item.getString("availability"),
                connectionModes = item.getJSONArray("connectionModes").strings(),
                platforms = item.getJSONArray("platforms").strings(),
                dataClasses = item.getJSONArray("dataClasses").strings(),
                minimumScopes = item.getJSONArray("minimumScopes").strings(),
                freshnessHours = item.optIntOrNull("freshnessHours"),
                processing = item.getString("processing"),
                eraseSupported = item.getBoolean("eraseSupported"),
                classifierStatus = item.getString("classifierStatus"),
                nativeAuthorizationAvailable = item.optBoolean("nativeAuthorizationAvailable", false),
            )
        }
    }

    override suspend fun connectedSources(token: String): List<ConnectedSource> {
        val array = trpcJson(request(MobileApiRoutes.CONNECTED_SOURCES, method = "GET", token = token, trpcInput = """{"json":null}""")) as JSONArray
        // Each element is converted by toConnectedSource, the same mapping that
        // claimConnectorAuthorization uses.
        return (0 until array.length()).map { index -> array.getJSONObject(index).toConnectedSource() }
    }

    override suspend fun connectConnector(
        token: String,
        sourceType: String,
        identifier: String,
        secret: String,
    ): ProviderConnectionResult {
        // The identifier and secret travel only in this POST body, never in the URL.
        val body = connectorAppPasswordBody(sourceType, identifier, secret)
        // token and body are passed positionally, in request's parameter order.
        val data = trpcJson(request(MobileApiRoutes.CONNECTOR_CONNECT, "POST", token, body)) as JSONObject
        return ProviderConnectionResult(
            id = if (data.isNull("id")) null else data.getInt("id"),
            sourceType = data.getString("sourceType"),
            sourceId = data.getString("sourceId"),
            displayName = data.optStringOrNull("displayName"),
            status = data.getString("status"),
        )
    }

    override suspend fun beginConnectorAuthorization(
        token: String,
        sourceType: String,
        providerIdentifier: String?,
    ): ProviderAuthorizationStart {
        val body = connectorAuthorizationBody(sourceType, providerIdentifier)
        val data = trpcJson(request(MobileApiRoutes.CONNECTOR_BEGIN_AUTHORIZATION, "POST", token, body)) as JSONObject
        return ProviderAuthorizationStart(
            authorizationUrl = data.getString("authorizationUrl"),
            expiresAt = data.getString("expiresAt"),
        )
    }

    override suspend fun claimConnectorAuthorization(
        token: String,
        completionNonce: String,
    ): ConnectedSource {
        val body = connectorAuthorizationClaimBody(completionNonce)
        val data = trpcJson(request(MobileApiRoutes.CONNECTOR_CLAIM_AUTHORIZATION, "POST", token, body)) as JSONObject
        return data.toConnectedSource()
    }

    override suspend fun reconnectConnector(token: String, sourceId: Int): ProviderAuthorizationStart {
        // Builds {"json":{"id":sourceId,"returnUrl":...}} inline, so the provider sends the user
        // back to the same return URL constant.
        val body = JSONObject().put("json", JSONObject().put("id", sourceId).put("returnUrl", PROVIDER_AUTHORIZATION_RETURN_URL)).toString()
        val data = trpcJson(
            request(MobileApiRoutes.CONNECTOR_RECONNECT, "POST", token, body),
        ) as JSONObject
        return ProviderAuthorizationStart(
            authorizationUrl = data.getString("authorizationUrl"),
            expiresAt = data.getString("expiresAt"),
        )
    }

    override suspend fun syncConnector(token: String, sourceId: Int): ProviderSyncResult {
        val body = connectorSourceIdBody(sourceId)
        // All three result fields are required in the unwrapped object.
        val data = trpcJson(request(MobileApiRoutes.CONNECTOR_SYNC_NOW, "POST", token, body)) as JSONObject
        return ProviderSyncResult(
            pulled = data.getBoolean("pulled"),
            recordCount = data.getInt("recordCount"),
            summary = data.getString("summary"),
        )
    }

    override suspend fun disconnectConnector(token: String, sourceId: Int) {
        // Only a non-2xx status signals failure here, because the reply body is discarded. The
        // same holds for the next method.
        request(MobileApiRoutes.CONNECTOR_DISCONNECT, "POST", token, connectorSourceIdBody(sourceId))
    }

    override suspend fun disconnectAndDeleteConnector(token: String, sourceId: Int) {
        request(MobileApiRoutes.CONNECTOR_DISCONNECT_AND_DELETE, "POST", token, connectorSourceIdBody(sourceId))
    }

    override suspend fun aggregateDeleteSource(
        token: String,
        sourceType: String,
        sourceInstanceKey: String,
        platform: String,
    ): AggregateSourceEraseResult {
        val body = aggregateDeleteSourceBody(sourceType, sourceInstanceKey, platform)
        // The returned sourceInstanceKey comes from the server reply, not from the argument.
        val data = trpcJson(request(MobileApiRoutes.AGGREGATE_DELETE_SOURCE, "POST", token, body)) as JSONObject
        return AggregateSourceEraseResult(
            deleted = data.getBoolean("deleted"),
            sourceInstanceKey = data.getString("sourceInstanceKey"),
        )
    }

    @Throws(JSONException::class)
    override suspend fun dailySignals(token: String, startDate: String, endDate: String, cursor: String?, limit: Int): ServerDailySignalPage {
        // dailySignalsSnapshotInput packs the date range, cursor and limit into the GET input
        // string.
        val input = dailySignalsSnapshotInput(startDate, endDate, cursor, limit)
        // The snapshot object must hold both "dailySignals" and "selfReports". A missing key
        // throws JSONException.
        val data = trpcJson(request(MobileApiRoutes.MOBILE_SNAPSHOT, "GET", token, trpcInput = input)) as JSONObject
        val payload = data.getJSONObject("dailySignals")
        val records = payload.getJSONArray("records")
        val boundary = payload.getJSONObject("boundary")

        // The list is sized in advance to the record count, because every record becomes exactly
        // one signal.
        val signals = ArrayList<ServerDailySignal>(records.length())
        for (index in 0 until records.length()) {
            val item = records.getJSONObject(index)
            // Each record must have a provenance object, but every field read from it is optional.
            val provenance = item.getJSONObject("provenance")
            signals += ServerDailySignal(
                date = item.getString("date"),
                dataType = item.getString("dataType"),
                sourceType = item.getString("sourceType"),
                sourceInstanceKey = item.optStringOrNull("sourceInstanceKey"),
                value = item.getDouble("value"),
                unit = item.getString("unit"),
                sampleCount = item.optIntOrNull("sampleCount"),
                quality = item.optDoubleOrNull("quality"),
                capturedAt = item.optStringOrNull("capturedAt"),
                freshnessDeadline = item.optStringOrNull("freshnessDeadline"),
                stale = item.getBoolean("stale"),
                classifierPosture = item.getString("classifierPosture"),
                originKind = provenance.optStringOrNull("originKind"),
                originId = provenance.optStringOrNull("originId"),
                upstreamRecordId = provenance.optStringOrNull("upstreamRecordId"),
                authority = provenance.optStringOrNull("authority"),
                accountId = provenance.optStringOrNull("accountId"),
            )
        }
        // Requested dates and the complete flag are required. Retained dates and nextCursor are
        // optional.
        val serverBoundary = ServerDailySignalBoundary(
            requestedStartDate = boundary.getString("requestedStartDate"),
            requestedEndDate = boundary.getString("requestedEndDate"),
            earliestRetainedDate = boundary.optStringOrNull("earliestRetainedDate"),
            latestRetainedDate = boundary.optStringOrNull("latestRetainedDate"),
            nextCursor = boundary.optStringOrNull("nextCursor"),
            complete = boundary.getBoolean("complete"),
        )

        val selfReportsJson = data.getJSONArray("selfReports")
        val selfReports = ArrayList<ServerMoodReport>()
        for (index in 0 until selfReportsJson.length()) {
            // A report that parseServerMoodReport returns as null is skipped, so selfReports can
            // be shorter than the JSON array.
            val report = parseServerMoodReport(selfReportsJson.getJSONObject(index))
            if (report != null) selfReports += report
        }

        return ServerDailySignalPage(
            records = signals,
            boundary = serverBoundary,
            selfReports = selfReports,
        )
    }

    @Throws(MobileApiException::class)
    override suspend fun sendPending(token: String, kind: String, payload: String) {
        // An unknown kind throws IllegalArgumentException before any network call is made.
        val path = when (kind) {
            "mobile_sync" -> "/api/trpc/mobile.sync"
            "aggregate_v2" -> "/api/trpc/mobile.aggregateIngest"
            else -> throw IllegalArgumentException("Unsupported outbox operation")
        }
        // The payload string is sent unchanged as the body, so it must already be a valid tRPC
        // request body.
        val data = trpcJson(request(path, "POST", token, payload)) as JSONObject
        // For aggregates, a missing "accepted" counts as 0. So a 2xx reply without acceptance
        // still fails with a synthetic 502.
        if (kind == "aggregate_v2" && data.optInt("accepted", 0) < 1) {
            throw MobileApiException(
                errorCode = "aggregate_not_acknowledged",
                status = 502,
                serverMessage = "The server did not acknowledge the aggregate.",
            )
        }
        // For sync, failure also covers any rejected entry. For example, accepted 1 with rejected
        // [x] still throws 422.
        if (
            kind == "mobile_sync" &&
            (data.optInt("accepted", 0) < 1 || (data.optJSONArray("rejected")?.length() ?: 0) > 0)
        ) {
            throw MobileApiException(
                errorCode = "record_rejected",
                status = 422,
                serverMessage = "The server rejected the queued record.",
            )
        }
    }

    private suspend fun request(
        path: String,
        method: String,
        token: String? = null,
        body: String? = null,
        trpcInput: String? = null,
    ): String = withContext(Dispatchers.IO) {
        val request = buildMobileHttpRequest(baseUrl, path, method, token, body, trpcInput)
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = request.method
                // Timeouts are in milliseconds: 15 s to connect and 20 s to read.
                connectTimeout = 15_000
                readTimeout = 20_000
                request.headers.forEach { (name, value) -> setRequestProperty(name, value) }
                // Output is enabled and written only when a body exists, so requests without a
                // body send nothing.
                request.body?.let { payload ->
                    doOutput = true
                    outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(payload) }
                }
            }
            // Reading responseCode sends the request and waits for the status.
            val status = connection.responseCode
            // Error replies are read from errorStream, which can be null. The null case leads to
            // an empty text through orEmpty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // A body that is not a JSON object leaves code and serverMessage null, and the
                // exception still carries the status.
                val error = runCatching { JSONObject(text) }.getOrNull()
                val errorObject = error?.optJSONObject("error")
                val json = errorObject?.optJSONObject("json")
                val data = json?.optJSONObject("data")
                // The tRPC shape error.json.data.code is tried first, then a top-level "error"
                // string. Blank strings are treated as absent. For example,
                // {"error":{"json":{"message":"m","data":{"code":"UNAUTHORIZED"}}}} gives code
                // "UNAUTHORIZED" and message "m".
                val code = data?.optString("code")
                    ?.takeIf { it.isNotBlank() }
                    ?: error?.optString("error")?.takeIf { it.isNotBlank() }
                val serverMessage = json?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: error?.optString("message")?.takeIf { it.isNotBlank() }
                // Arguments are positional here: status, then code, then message.
                throw MobileApiException(status, code, serverMessage)
            }
            text
        } finally {
            // The connection is disconnected on every path, including when MobileApiException or
            // an I/O error is thrown.
            connection.disconnect()
        }
    }

    /**
     * Returns the value of result.data.json with no fixed type, so callers cast it to JSONArray or
     * JSONObject. A missing level throws JSONException.
     */
    private fun trpcJson(raw: String): Any =
        JSONObject(raw).getJSONObject("result").getJSONObject("data").get("json")

}
