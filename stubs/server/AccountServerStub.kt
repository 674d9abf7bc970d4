// A stand-in for the account server and the direct-update feed, used by tests and the start command.
// It listens on 127.0.0.1 with the JDK's HttpServer, keeps its state in memory, and answers every
// route the app's PelmeTiaMobileApi calls (state and routes in AccountServerState.kt). Run it in
// the Robolectric JVM: it uses org.json and the app's SignalProcessingRegistry. outboxStatus makes
// the outbox routes answer a chosen HTTP status (5xx, 4xx) for the outbox worker's failure paths.
package stubs.server

import app.pelmetia.mobile.insights.SignalProcessingRegistry
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONObject

class AccountServerStub private constructor(
    private val server: HttpServer,
    contractFile: File,
) : Closeable {
    private val registry by lazy { SignalProcessingRegistry.parse(contractFile.readText()) }
    private val state = AccountServerState(
        catalog = JSONObject(
            AccountServerStub::class.java.getResourceAsStream("/server/catalog.json")!!.bufferedReader().use { it.readText() },
        ).getJSONArray("connectors"),
        registry = { registry },
        baseUrl = { baseUrl },
    )
    private val executor = Executors.newFixedThreadPool(4) { Thread(it, "account-server-stand-in").apply { isDaemon = true } }

    /** The API base URL to hand to PelmeTiaMobileApi. */
    val baseUrl: String = "http://127.0.0.1:${server.address.port}${AccountServerState.API_PREFIX}"

    /** The update feed URL to point DirectUpdateChecker at. */
    val updateFeedUrl: String = "http://127.0.0.1:${server.address.port}${AccountServerState.FEED_PATH}"

    init {
        server.executor = executor
        server.createContext("/") { exchange ->
            val reply = try {
                val body = exchange.requestBody.bufferedReader().use { it.readText() }
                val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                    val (name, value) = (pair.split('=', limit = 2) + "").take(2)
                    URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
                }
                val authorization = exchange.requestHeaders.getFirst("Authorization")
                synchronized(state) { state.handle(exchange.requestMethod, exchange.requestURI.rawPath, query, authorization, body) }
            } catch (error: Exception) {
                error.printStackTrace()
                Reply(500, JSONObject().put("error", "internal").put("message", error.toString()).toString())
            }
            reply.location?.let { exchange.responseHeaders.add("Location", it) }
            exchange.responseHeaders.add("Content-Type", "application/json")
            val bytes = reply.body.toByteArray()
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** Emails allowed to sign in (lower case). Accounts that already exist can always sign in again. */
    fun invite(vararg emails: String) = synchronized(state) { emails.forEach { state.invitedEmails += it.trim().lowercase() } }

    /** The last six-digit code emailed to [email], or null when none was sent. */
    fun lastCode(email: String): String? = synchronized(state) {
        state.codeLog.lastOrNull { it.first == email.trim().lowercase() }?.second
    }

    /** Lets the stand-in Bluesky accept [appPassword] for [handle]; anything else gets a 401. */
    fun acceptAppPassword(handle: String, appPassword: String) =
        synchronized(state) { state.appPasswords[handle.trim().lowercase()] = appPassword }

    /** Plays the provider's consent page for an authorization URL; returns the completion nonce it sends back to the app. */
    fun approveAuthorization(authorizationUrl: String): String = synchronized(state) { state.approveAuthorization(authorizationUrl) }

    /** Gives the connection to [sourceId] this status (e.g. "reauth_required"); returns its row id. */
    fun setConnectionStatus(sourceId: String, status: String): Int =
        synchronized(state) { state.setConnectionStatus(sourceId, status) }

    /** Caps each snapshot page below the client's requested limit (default 500). */
    var signalPageCap: Int
        get() = synchronized(state) { state.signalPageCap }
        set(value) = synchronized(state) { state.signalPageCap = value }

    /** Makes the snapshot misbehave; null (the default) answers correctly. */
    var snapshotFault: SnapshotFault?
        get() = synchronized(state) { state.snapshotFault }
        set(value) = synchronized(state) { state.snapshotFault = value }

    /** Answers signed-in mobile.sync and mobile.aggregateIngest calls with this HTTP status; null (the default) handles them. */
    var outboxStatus: Int?
        get() = synchronized(state) { state.outboxStatus }
        set(value) = synchronized(state) { state.outboxStatus = value }

    /** Offers this release in the update feed; null (the default) offers none. */
    fun offerUpdate(versionCode: Long, versionName: String, packageId: String = "app.pelmetia.mobile") =
        synchronized(state) { state.offeredUpdate = OfferedUpdate(packageId, versionCode, versionName) }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    companion object {
        /**
         * Starts the stand-in on 127.0.0.1:[port] (0 picks a free port). [contractFile] is the app's
         * signal contract, read when a posture is first needed; the default path is relative to the
         * project root, the working directory of tests and the start command.
         */
        @JvmStatic
        @JvmOverloads
        fun start(
            port: Int = 0,
            invited: Collection<String> = emptyList(),
            contractFile: File = File("src/main/assets/signal-processing-contract.json"),
        ): AccountServerStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            return AccountServerStub(server, contractFile).apply { invite(*invited.toTypedArray()) }
        }
    }
}
