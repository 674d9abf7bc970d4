// A stand-in for the account server (and its update feed), used by tests and the start command.
// This file holds the server's in-memory state and answers each route the app's PelmeTiaMobileApi
// calls; AccountServerStub.kt puts it on HTTP.
package stubs.server

import app.pelmetia.mobile.insights.SignalProcessingRegistry
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** A refusal: HTTP status, error code (tRPC `data.code` or the flat `error`) and message. */
internal class ApiFailure(val status: Int, val code: String, message: String) : Exception(message)

internal class Reply(val status: Int, val body: String, val location: String? = null)

/** Ways the snapshot can misbehave, so tests can see the client refuse it. */
enum class SnapshotFault {
    /** Each page after the first hands back the cursor it was asked with. */
    REPEATED_CURSOR,
    /** The boundary echoes the range clamped to the earliest retained date. */
    BOUNDARY_MISMATCH,
}

internal class AccountServerState(
    private val catalog: JSONArray,
    private val registry: () -> SignalProcessingRegistry,
    private val baseUrl: () -> String,
) {
    val invitedEmails = mutableSetOf<String>()
    /** Bluesky handle (lower case) to the app password the stand-in provider accepts for it. */
    val appPasswords = mutableMapOf<String, String>()
    var signalPageCap = 500
    var snapshotFault: SnapshotFault? = null
    var offeredUpdate: OfferedUpdate? = null
    var outboxStatus: Int? = null
    val codeLog = mutableListOf<Pair<String, String>>()

    private val random = SecureRandom()
    private val tokenKey = ByteArray(32).also(random::nextBytes)
    private val codes = mutableMapOf<String, IssuedCode>()
    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, Session>()
    private val challenges = mutableMapOf<String, Instant>()
    private val attempts = mutableMapOf<String, Attempt>()
    private var nextId = 1

    fun handle(method: String, path: String, query: Map<String, String>, authorization: String?, body: String): Reply {
        if (path == FEED_PATH && method == "GET") return Reply(200, feed().toString())
        val route = path.removePrefix(API_PREFIX)
        return when {
            route.startsWith("/api/trpc/") -> try {
                val procedure = route.removePrefix("/api/trpc/")
                val raw = if (method == "GET") query["input"] else body
                val input = raw?.takeIf { it.isNotBlank() }?.let { JSONObject(it).optJSONObject("json") }
                val data = trpc(method, procedure, input ?: JSONObject(), bearer(authorization))
                Reply(200, JSONObject().put("result", JSONObject().put("data", JSONObject().put("json", data))).toString())
            } catch (failure: ApiFailure) {
                val error = JSONObject().put("message", failure.message)
                    .put("data", JSONObject().put("code", failure.code).put("httpStatus", failure.status).put("path", route))
                // The error body holds only message and data, while tRPC also puts a numeric
                // JSON-RPC code beside message; in this stub, a client that reads that field finds
                // nothing, and the string code is found only under data.code.
                Reply(failure.status, JSONObject().put("error", JSONObject().put("json", error)).toString())
            }
            route == NATIVE_START_PATH && method == "GET" -> approve(query["attempt"].orEmpty())
            else -> try {
                if (method != "POST") throw ApiFailure(405, "method_not_allowed", "Use POST.")
                Reply(200, auth(route, JSONObject(body.ifBlank { "{}" }), authorization).toString())
            } catch (failure: ApiFailure) {
                Reply(failure.status, JSONObject().put("error", failure.code).put("message", failure.message).toString())
            }
        }
    }

    fun approveAuthorization(authorizationUrl: String): String {
        val attempt = authorizationUrl.substringAfter("attempt=", "")
        val location = approve(java.net.URLDecoder.decode(attempt, "UTF-8")).location
            ?: throw IllegalStateException("No open authorization attempt in $authorizationUrl")
        return location.substringAfter("authorization=")
    }

    fun setConnectionStatus(sourceId: String, status: String): Int =
        accounts.values.flatMap { it.connections }.single { it.sourceId == sourceId }.also { it.status = status }.id

    // ---- /api/auth/mobile/* (flat bodies, flat errors) ----

    private fun auth(route: String, body: JSONObject, authorization: String?): JSONObject = when (route) {
        "/api/auth/mobile/request-code" -> {
            val email = body.optString("email").trim().lowercase()
            if ('@' !in email) throw ApiFailure(400, "invalid_email", "Enter a valid email address.")
            // Uninvited addresses get the same reply and no code, so the reply tells nothing.
            if (email in invitedEmails || email in accounts) {
                val code = "%06d".format(random.nextInt(1_000_000))
                codes[email] = IssuedCode(code, Instant.now().plus(10, ChronoUnit.MINUTES))
                codeLog += email to code
                println("[account server stand-in] sign-in code for $email: $code")
            } else {
                println("[account server stand-in] $email is not invited; no code sent")
            }
            JSONObject().put("ok", true)
        }
        "/api/auth/mobile/verify-code" -> {
            val email = body.optString("email").trim().lowercase()
            val deviceId = body.optString("deviceId")
            val issued = codes[email]
            if (issued == null || issued.expiresAt < Instant.now() || issued.code != body.optString("code")) {
                if (issued != null && --issued.attemptsLeft <= 0) codes.remove(email)
                throw ApiFailure(400, "invalid_code", "That code is wrong or has expired. Request a new code.")
            }
            if (deviceId.isBlank()) throw ApiFailure(400, "invalid_request", "deviceId is required.")
            codes.remove(email)
            val account = accounts.getOrPut(email) { Account(nextId++, email, "email_" + hex(12), Instant.now().toString()) }
            val session = newSession(account, deviceId)
            JSONObject().put("token", session.first).put("deviceId", deviceId).put("platform", "android")
                .put("expiresAt", session.second.expiresAt.toString())
        }
        "/api/auth/mobile/identity/challenge" -> {
            if (authorization != null) sessionAccount(bearer(authorization), flat = true)
            val nonce = hex(16)
            val expiresAt = Instant.now().plus(5, ChronoUnit.MINUTES)
            challenges[nonce] = expiresAt
            JSONObject().put("challengeNonce", nonce).put("providerNonce", hex(16)).put("expiresAt", expiresAt.toString())
        }
        "/api/auth/mobile/identity/verify" -> {
            val expiresAt = challenges.remove(body.optString("challengeNonce"))
            if (expiresAt == null || expiresAt < Instant.now()) {
                throw ApiFailure(400, "invalid_identity_challenge", "The identity challenge is unknown or expired.")
            }
            // Checking a Google identity token needs Google; the stand-in has none and refuses.
            throw ApiFailure(503, "provider_not_configured", "Google sign-in is not available on this server.")
        }
        else -> throw ApiFailure(404, "not_found", "No route $route.")
    }

    private fun newSession(account: Account, deviceId: String): Pair<String, Session> {
        val expiresAt = Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = JSONObject().put("openId", account.openId).put("sid", hex(8)).put("exp", expiresAt.epochSecond)
        val payload = encoder.encodeToString(claims.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(tokenKey, "HmacSHA256")) }
        val token = "$header.$payload." + encoder.encodeToString(mac.doFinal("$header.$payload".toByteArray()))
        val session = Session(account.email, deviceId, expiresAt)
        sessions[token] = session
        return token to session
    }

    private fun bearer(authorization: String?): String? = authorization?.removePrefix("Bearer ")?.trim()

    private fun sessionAccount(token: String?, flat: Boolean = false): Account {
        val session = token?.let { sessions[it] }
        val account = session?.takeIf { it.expiresAt > Instant.now() }?.let { accounts[it.email] }
        return account ?: throw ApiFailure(401, if (flat) "invalid_session" else "UNAUTHORIZED", "Sign in again.")
    }

    // ---- /api/trpc/* ----

    private fun trpc(method: String, procedure: String, input: JSONObject, token: String?): Any {
        val expected = if (procedure in QUERIES) "GET" else "POST"
        if (procedure !in QUERIES && procedure !in MUTATIONS) throw ApiFailure(404, "NOT_FOUND", "No procedure $procedure.")
        if (method != expected) throw ApiFailure(405, "METHOD_NOT_SUPPORTED", "$procedure takes $expected.")
        val account = sessionAccount(token)
        outboxStatus?.takeIf { procedure == "mobile.sync" || procedure == "mobile.aggregateIngest" }
            ?.let { throw ApiFailure(it, "STAND_IN_STATUS", "The stand-in was told to answer $it.") }
        return when (procedure) {
            "auth.revokeCurrentDeviceSession" -> { token?.let { sessions.remove(it) }; JSONObject.NULL }
            "auth.accountIdentities" -> JSONArray().put(
                JSONObject().put("id", account.id).put("provider", "email").put("email", account.email)
                    .put("accountLabel", account.email).put("createdAt", account.createdAt),
            )
            "account.deleteAllData" -> {
                if (input.optString("confirm") != "delete my data") throw ApiFailure(400, "BAD_REQUEST", "Confirm the deletion.")
                accounts.remove(account.email)
                sessions.values.removeAll { it.email == account.email }
                attempts.values.removeAll { it.email == account.email }
                JSONObject().put("deleted", true)
            }
            "connectors.catalog" -> catalog
            "connectors.list" -> JSONArray(account.connections.map { it.toJson() })
            "connectors.connect" -> connect(account, input)
            "connectors.beginAuthorization" -> {
                val sourceType = input.optString("sourceType")
                requireNative(sourceType)
                begin(account, sourceType, input.optString("providerIdentifier").ifBlank { null }, null, input)
            }
            "connectors.reconnect" -> {
                val connection = connection(account, input)
                requireNative(connection.sourceType)
                begin(account, connection.sourceType, connection.sourceId, connection.id, input)
            }
            "connectors.claimAuthorization" -> claim(account, input.optString("completionNonce"))
            "connectors.syncNow" -> {
                val connection = connection(account, input)
                if (connection.status != "connected") {
                    throw ApiFailure(412, "PRECONDITION_FAILED", "Reconnect ${connection.label} before syncing.")
                }
                connection.lastSuccessfulAt = Instant.now().toString()
                // The stand-in reaches no provider, so a sync finds nothing new.
                JSONObject().put("pulled", false).put("recordCount", 0).put("summary", "${connection.label}: no new records.")
            }
            "connectors.disconnect" -> { connection(account, input).status = "disconnected"; JSONObject.NULL }
            "connectors.disconnectAndDelete" -> {
                val connection = connection(account, input)
                account.connections.remove(connection)
                account.aggregates.values.removeAll { it.sourceInstanceKey == connection.sourceInstanceKey }
                JSONObject().put("deleted", true)
            }
            "mobile.sync" -> moodSync(account, input)
            "mobile.aggregateIngest" -> aggregateIngest(account, input)
            "mobile.aggregateDeleteSource" -> {
                val key = input.optString("sourceInstanceKey")
                val sourceType = input.optString("sourceType")
                val removed = account.aggregates.values.removeAll { it.sourceInstanceKey == key && it.sourceType == sourceType }
                val disconnected = account.connections.removeAll { it.sourceInstanceKey == key && it.sourceType == sourceType }
                JSONObject().put("deleted", removed || disconnected).put("sourceInstanceKey", key)
            }
            else -> snapshot(account, input)
        }
    }

    private fun capability(sourceType: String): JSONObject? =
        (0 until catalog.length()).map(catalog::getJSONObject).firstOrNull { it.getString("sourceType") == sourceType }

    private fun requireNative(sourceType: String) {
        if (capability(sourceType)?.optBoolean("nativeAuthorizationAvailable") != true) {
            throw ApiFailure(400, "BAD_REQUEST", "$sourceType has no in-app authorization.")
        }
    }

    private fun connection(account: Account, input: JSONObject): Connection =
        account.connections.firstOrNull { it.id == input.optInt("id", -1) }
            ?: throw ApiFailure(404, "NOT_FOUND", "No such connected source.")

    private fun connect(account: Account, input: JSONObject): JSONObject {
        val sourceType = input.optString("sourceType")
        val handle = input.optString("identifier").trim().lowercase()
        val modes = capability(sourceType)?.optJSONArray("connectionModes")?.toString().orEmpty()
        if ("\"app_password\"" !in modes) throw ApiFailure(400, "BAD_REQUEST", "$sourceType takes no app password.")
        if (handle.isEmpty() || appPasswords[handle] != input.optString("secret")) {
            throw ApiFailure(401, "UNAUTHORIZED", "The provider refused this handle and app password.")
        }
        val connection = upsertConnection(account, sourceType, handle)
        return JSONObject().put("id", connection.id).put("sourceType", sourceType).put("sourceId", connection.sourceId)
            .put("displayName", connection.displayName).put("status", connection.status)
    }

    private fun upsertConnection(account: Account, sourceType: String, sourceId: String, rowId: Int? = null): Connection {
        val existing = account.connections.firstOrNull {
            if (rowId != null) it.id == rowId else it.sourceType == sourceType && it.sourceId == sourceId
        }
        return (existing ?: Connection(nextId++, sourceType, sourceId, sourceId, "$sourceType:$sourceId").also { account.connections += it })
            .also { it.status = "connected" }
    }

    private fun begin(account: Account, sourceType: String, identifier: String?, rowId: Int?, input: JSONObject): JSONObject {
        val nonce = hex(16)
        val expiresAt = Instant.now().plus(10, ChronoUnit.MINUTES)
        val returnUrl = input.optString("returnUrl").ifBlank { throw ApiFailure(400, "BAD_REQUEST", "returnUrl is required.") }
        attempts[nonce] = Attempt(account.email, sourceType, identifier, rowId, returnUrl, expiresAt)
        return JSONObject().put("authorizationUrl", "${baseUrl()}$NATIVE_START_PATH?attempt=$nonce")
            .put("expiresAt", expiresAt.toString())
    }

    /** The provider's consent page, stood in: it approves at once and sends the browser back to the app. */
    private fun approve(nonce: String): Reply {
        val attempt = attempts[nonce]?.takeIf { it.expiresAt > Instant.now() && it.completionNonce == null }
            ?: return Reply(400, JSONObject().put("error", "invalid_attempt").toString())
        attempt.completionNonce = hex(24)
        return Reply(302, "", "${attempt.returnUrl}?authorization=${URLEncoder.encode(attempt.completionNonce, "UTF-8")}")
    }

    private fun claim(account: Account, completionNonce: String): JSONObject {
        val entry = attempts.entries.firstOrNull {
            it.value.completionNonce == completionNonce && it.value.email == account.email && it.value.expiresAt > Instant.now()
        } ?: throw ApiFailure(401, "UNAUTHORIZED", "This authorization was already used or has expired.")
        attempts.remove(entry.key)
        val attempt = entry.value
        val sourceId = attempt.identifier ?: "${attempt.sourceType}-${hex(4)}"
        return upsertConnection(account, attempt.sourceType, sourceId, attempt.rowId).toJson()
    }

    private fun moodSync(account: Account, input: JSONObject): JSONObject {
        val records = input.optJSONArray("records") ?: throw ApiFailure(400, "BAD_REQUEST", "records is required.")
        var accepted = 0
        val rejected = JSONArray()
        for (index in 0 until records.length()) {
            val record = records.getJSONObject(index)
            val id = record.optString("sampleUuid")
            val operation = record.optJSONObject("metadata")?.optString("operation")
            val problem = when {
                record.optString("dataType") != "mood_selfreport" -> "unsupported_data_type"
                id.isBlank() -> "missing_sample_uuid"
                operation == "deactivate" || operation == "delete" -> { account.moodReports.remove(id); null }
                operation != "upsert" -> "unsupported_operation"
                else -> runCatching {
                    val state = record.getString("stringValue").also { require(it.isNotBlank()) }
                    val confidence = record.getInt("value").also { require(it in 0..100) }
                    val observedAt = Instant.parse(record.getString("capturedAt"))
                    val date = observedAt.atZone(ZoneId.of(record.getString("tzIdentifier"))).toLocalDate().toString()
                    account.moodReports[id] = MoodReport(date, state, confidence, observedAt.toString())
                }.exceptionOrNull()?.let { "invalid_record" }
            }
            if (problem == null) accepted++ else rejected.put(JSONObject().put("sampleUuid", id).put("reason", problem))
        }
        return JSONObject().put("accepted", accepted).put("rejected", rejected)
    }

    private fun aggregateIngest(account: Account, input: JSONObject): JSONObject {
        val sourceType = input.optString("sourceType")
        val key = input.optString("sourceInstanceKey")
        val records = input.optJSONArray("records")
        if (sourceType.isBlank() || key.isBlank() || records == null) {
            throw ApiFailure(400, "BAD_REQUEST", "sourceType, sourceInstanceKey and records are required.")
        }
        var accepted = 0
        val rejected = JSONArray()
        for (index in 0 until records.length()) {
            val record = records.getJSONObject(index)
            val problem = runCatching {
                val date = LocalDate.parse(record.getString("date")).toString()
                val dataType = record.getString("dataType")
                val slot = "$key|$date|$dataType"
                if (record.optBoolean("deleted")) {
                    account.aggregates.remove(slot)
                } else {
                    registry().classifierPosture(dataType, sourceType)
                    account.aggregates[slot] = Aggregate(
                        sourceType, key, date, dataType, record.getDouble("value"), record.getString("unit"),
                        record.optJSONObject("metadata")?.takeIf { it.has("sampleCount") }?.getInt("sampleCount"),
                        record.optString("capturedAt").ifBlank { null }, record.optString("upstreamRecordId").ifBlank { null },
                        record.optString("originKind").ifBlank { null }, record.optString("originId").ifBlank { null },
                    )
                }
                Unit
            }.exceptionOrNull()?.let { it.message ?: "invalid_record" }
            if (problem == null) accepted++
            else rejected.put(JSONObject().put("upstreamRecordId", record.optString("upstreamRecordId")).put("reason", problem))
        }
        if (accepted > 0) {
            val connection = account.connections.firstOrNull { it.sourceInstanceKey == key }
                ?: Connection(nextId++, sourceType, key, capability(sourceType)?.optString("displayName"), key)
                    .also { account.connections += it }
            connection.lastSuccessfulAt = Instant.now().toString()
        }
        return JSONObject().put("batchId", input.optString("batchId")).put("accepted", accepted).put("rejected", rejected)
    }

    private fun snapshot(account: Account, input: JSONObject): JSONObject {
        val (start, end) = runCatching {
            LocalDate.parse(input.getString("startDate")).toString() to LocalDate.parse(input.getString("endDate")).toString()
        }.getOrElse { throw ApiFailure(400, "BAD_REQUEST", "startDate and endDate must be ISO dates.") }
        val cursor = input.optString("signalCursor").ifBlank { null }
        val offset = cursor?.let { decodeCursor(it, start, end) } ?: 0
        val limit = input.optInt("signalLimit", 500).coerceIn(1, signalPageCap)
        val inRange = account.aggregates.values.filter { it.date in start..end }
            .sortedWith(compareBy<Aggregate>({ it.date }, { it.dataType }, { it.sourceInstanceKey }))
        val page = inRange.drop(offset).take(limit)
        val complete = offset + page.size >= inRange.size
        val retained = (account.aggregates.values.map { it.date } + account.moodReports.values.map { it.date }).sorted()
        val nextCursor = when {
            complete -> null
            snapshotFault == SnapshotFault.REPEATED_CURSOR && cursor != null -> cursor
            else -> Base64.getUrlEncoder().withoutPadding().encodeToString("${offset + page.size}|$start|$end".toByteArray())
        }
        val echoedStart = if (snapshotFault == SnapshotFault.BOUNDARY_MISMATCH) maxOf(start, retained.firstOrNull() ?: start) else start
        val boundary = JSONObject().put("requestedStartDate", echoedStart).put("requestedEndDate", end)
            .put("earliestRetainedDate", retained.firstOrNull()).put("latestRetainedDate", retained.lastOrNull())
            .put("nextCursor", nextCursor).put("complete", complete)
        val records = JSONArray(page.map { signal ->
            JSONObject().put("date", signal.date).put("dataType", signal.dataType).put("sourceType", signal.sourceType)
                .put("sourceInstanceKey", signal.sourceInstanceKey).put("value", signal.value).put("unit", signal.unit)
                .put("sampleCount", signal.sampleCount).put("capturedAt", signal.capturedAt).put("stale", false)
                .put("classifierPosture", registry().classifierPosture(signal.dataType, signal.sourceType))
                .put("provenance", JSONObject().put("originKind", signal.originKind).put("originId", signal.originId)
                    .put("upstreamRecordId", signal.upstreamRecordId).put("accountId", account.openId))
        })
        // Self-reports of the range ride on the first page only.
        val reports = if (cursor != null) emptyList() else account.moodReports.values.filter { it.date in start..end }.sortedBy { it.observedAt }
        return JSONObject()
            .put("dailySignals", JSONObject().put("records", records).put("boundary", boundary))
            .put("selfReports", JSONArray(reports.map {
                JSONObject().put("date", it.date).put("state", it.state).put("confidence", it.confidence)
                    .put("source", "manual").put("observedAt", it.observedAt)
            }))
    }

    private fun decodeCursor(cursor: String, start: String, end: String): Int = runCatching {
        val (offset, from, to) = String(Base64.getUrlDecoder().decode(cursor)).split('|')
        require(from == start && to == end)
        offset.toInt()
    }.getOrElse { throw ApiFailure(400, "BAD_REQUEST", "The cursor does not belong to this range.") }

    private fun feed(): JSONObject = JSONObject().put("schema_version", 1).put("apps", JSONArray().also { apps ->
        offeredUpdate?.let {
            apps.put(
                JSONObject().put("package_id", it.packageId).put("channel", "production").put("version_code", it.versionCode)
                    .put("version_name", it.versionName)
                    .put("download_page", "https://updates.example/downloads/apps/${it.packageId}/${it.versionName}/"),
            )
        }
    })

    private fun hex(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private class IssuedCode(val code: String, val expiresAt: Instant, var attemptsLeft: Int = 5)
    private class Session(val email: String, val deviceId: String, val expiresAt: Instant)
    private class Attempt(
        val email: String, val sourceType: String, val identifier: String?, val rowId: Int?,
        val returnUrl: String, val expiresAt: Instant, var completionNonce: String? = null,
    )
    private class MoodReport(val date: String, val state: String, val confidence: Int, val observedAt: String)
    private class Aggregate(
        val sourceType: String, val sourceInstanceKey: String, val date: String, val dataType: String,
        val value: Double, val unit: String, val sampleCount: Int?, val capturedAt: String?,
        val upstreamRecordId: String?, val originKind: String?, val originId: String?,
    )
    private class Connection(
        val id: Int, val sourceType: String, val sourceId: String, val displayName: String?, val sourceInstanceKey: String,
        var status: String = "connected", var lastSuccessfulAt: String? = null,
    ) {
        val label get() = displayName ?: sourceType
        fun toJson(): JSONObject = JSONObject().put("id", id).put("sourceType", sourceType).put("displayName", displayName)
            .put("status", status).put("lastSuccessfulAt", lastSuccessfulAt).put("sourceInstanceKey", sourceInstanceKey)
            .put("sourceId", sourceId)
    }
    private class Account(val id: Int, val email: String, val openId: String, val createdAt: String) {
        val moodReports = mutableMapOf<String, MoodReport>()
        val aggregates = mutableMapOf<String, Aggregate>()
        val connections = mutableListOf<Connection>()
    }

    companion object {
        const val API_PREFIX = "/bipolar/dashboard"
        const val FEED_PATH = "/downloads/android/updates-v1.json"
        const val NATIVE_START_PATH = "/api/connectors/native/start"
        private val QUERIES = setOf("auth.accountIdentities", "connectors.catalog", "connectors.list", "mobile.snapshot")
        private val MUTATIONS = setOf(
            "auth.revokeCurrentDeviceSession", "account.deleteAllData", "connectors.connect", "connectors.beginAuthorization",
            "connectors.reconnect", "connectors.claimAuthorization", "connectors.syncNow", "connectors.disconnect",
            "connectors.disconnectAndDelete", "mobile.sync", "mobile.aggregateIngest", "mobile.aggregateDeleteSource",
        )
    }
}

data class OfferedUpdate(val packageId: String, val versionCode: Long, val versionName: String)
